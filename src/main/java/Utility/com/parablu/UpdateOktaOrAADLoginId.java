package Utility.com.parablu;

import org.apache.commons.configuration.ConfigurationException;

/**
 * Running this class always throws an Error, because updateLoginId is built as a body that does
 * nothing but throw.
 */
public class UpdateOktaOrAADLoginId {
    public static void main(String[] args) throws Exception {
        updateLoginId(args);

    }

    private static void updateLoginId(String[] args) throws ConfigurationException {
			// The message names spreadsheet types that could not be resolved, so the method does
			// nothing else.
			throw new Error("Unresolved compilation problems: \n" + 
					"\tWorkbook cannot be resolved to a type\n" + 
					"\tWorkbookFactory cannot be resolved\n" + 
					"\tSheet cannot be resolved to a type\n" + 
					"\tRow cannot be resolved to a type\n" + 
					"\tCell cannot be resolved to a type\n" + 
					"\tCell cannot be resolved to a type\n");
    }
}
