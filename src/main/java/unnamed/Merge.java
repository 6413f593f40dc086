/*
 * Joins several files into one, byte for byte, then prints the MD5 of the result. main reads the
 * file list and destination from a properties file named by the first argument, cleans up each
 * name and passes the list to merge.
 */
package unnamed;

import Utility.com.parablu.MD5Generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class Merge {

    public static void merge(List<String> nameList, String destinationPath) throws IOException {

        int fileNumber = nameList.size();
        System.out.println(" NUMBER  OF FILES " + fileNumber);
        // The destination is created or truncated before any part is read.
        try (FileOutputStream fos = new FileOutputStream(destinationPath)) {
            // Sorts the caller's list in place by plain string order, so "part10" comes before
            // "part2".
            Collections.sort(nameList);
            for (String name : nameList) {
                System.out.println(name + "start merging PAth   " + destinationPath);
                File file = new File(name);
                try (FileInputStream fis = new FileInputStream(file)) {
                    fis.transferTo(fos);
                }
                fos.flush();
            }
        } catch (Exception e) {
            System.out.println("Merge execution failed...!" + e);
            throw e;
        }

        System.out.println("Merge was executed successfully.!");
    }


    public static void main(String args[]) throws ConfigurationException {
        PropertiesConfiguration config = null;
        // args[0] must name the properties file; with no arguments this throws before the try
        // block.
        config = new PropertiesConfiguration(args[0]);
        String fileNames = config.getProperty("fileNames").toString();
        String destinationPath = config.getProperty("destFileNameWithPath").toString();

        try {
            System.out.println(".. starting file merge ... " + destinationPath);
            String[] fileNamesArr = fileNames.split(",");
            List<String> fileNameList = new ArrayList<String>();
            for (String name : fileNamesArr) {
                // A multi-valued property prints as "[a.part1, a.part2]", so the brackets and
                // spaces are removed to get "a.part1" and "a.part2".
                name = name.replace("[", "");
                name = name.replace("]", "");
                name = name.trim();
                fileNameList.add(name);
                System.out.println("....file names to merge.... " + name);

            }
            merge(fileNameList, destinationPath);
            System.out.println(".. completed file merge ... ");
            String md5 = MD5Generator.generateMD5OfFile(new File(destinationPath));
            System.out.println(".. completed file md5 ... " + md5);

        } catch (Exception e) {
            // Errors here are swallowed: only the message is printed and main returns normally.
            System.out.println("... error..." + e.getMessage());
        }

    }
}
