package Utility.com.parablu;

import com.microsoft.graph.models.extensions.IGraphServiceClient;

/**
 * Every member throws Error as soon as it is called, so this class cannot be used as it stands.
 */
public class OneDriveFolderSizeUpdate {
	/**
	 * Unit constants; they are never set, so they hold 0, and nothing here reads them.
	 */
	static long kilo;
	static long mega;
	static long giga;
	static long tera;

	/**
	 * Constructing the class fails immediately; the message lists packages and types that could
	 * not be resolved.
	 */
	public OneDriveFolderSizeUpdate() {
		throw new Error("Unresolved compilation problems: \n\tThe declared package \"\" does not match the expected package \"Utility.com.parablu\"\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tThe import com.microsoft cannot be resolved\n\tSession cannot be resolved to a type\n\tSession cannot be resolved\n\tGraph cannot be resolved to a type\n\tGraph cannot be resolved\n\tIGraphServiceClient cannot be resolved to a type\n\tGraphServiceClient cannot be resolved\n\tIUserCollectionRequestBuilder cannot be resolved to a type\n\tIUserCollectionPage cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tQueryOption cannot be resolved to a type\n\tIUserCollectionPage cannot be resolved to a type\n\tcom.microsoft cannot be resolved to a type\n\tIUserRequestBuilder cannot be resolved to a type\n\tIDriveCollectionRequestBuilder cannot be resolved to a type\n\tIDriveCollectionRequest cannot be resolved to a type\n\tIDriveCollectionPage cannot be resolved to a type\n\tDrive cannot be resolved to a type\n\tDriveItem cannot be resolved to a type\n\tDriveItem cannot be resolved to a type\n\tDriveItem cannot be resolved to a type\n\tDriveItem cannot be resolved to a type\n\tcom.microsoft cannot be resolved to a type\n\tIGraphServiceClient cannot be resolved to a type\n");
	}

	/**
	 * Running this entry point throws an Error straight away, before any work is done.
	 */
	public static void main(String[] args) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tSession cannot be resolved to a type\n\tSession cannot be resolved\n\tGraph cannot be resolved to a type\n\tGraph cannot be resolved\n\tIGraphServiceClient cannot be resolved to a type\n\tGraphServiceClient cannot be resolved\n\tIUserCollectionRequestBuilder cannot be resolved to a type\n\tIUserCollectionPage cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tOption cannot be resolved to a type\n\tQueryOption cannot be resolved to a type\n\tIUserCollectionPage cannot be resolved to a type\n\tcom.microsoft cannot be resolved to a type\n\tIUserRequestBuilder cannot be resolved to a type\n\tIDriveCollectionRequestBuilder cannot be resolved to a type\n\tIDriveCollectionRequest cannot be resolved to a type\n\tIDriveCollectionPage cannot be resolved to a type\n\tDrive cannot be resolved to a type\n\tDriveItem cannot be resolved to a type\n\tDriveItem cannot be resolved to a type\n\tDriveItem cannot be resolved to a type\n\tDriveItem cannot be resolved to a type\n\tcom.microsoft cannot be resolved to a type\n");
	}

	/**
	 * Always throws; the client, driveId, folderPath and maxSize arguments are never used.
	 */
	static String getSizeForDriveFolder(IGraphServiceClient client, String driveId, String folderPath, long maxSize) {
		throw new Error("Unresolved compilation problem: \n\tIGraphServiceClient cannot be resolved to a type\n");
	}

	/**
	 * Always throws; it returns no text for any size, zero or negative included.
	 */
	public static String getSize(long size) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Always throws; it gives no result for any driveId, null included.
	 */
	private static boolean isPBDrive(String driveId) {
		throw new Error("Unresolved compilation problem: \n");
	}
}
