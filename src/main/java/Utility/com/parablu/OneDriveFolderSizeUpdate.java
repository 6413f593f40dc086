/*
 * Walks every user in a Microsoft Graph tenant, page by page at 100 users per page, and looks at
 * each drive that isPBDrive accepts. For each such drive it reads the item at folderPath and
 * prints its size, marked when it is above maxSize. A failure for one user is printed with that
 * user's name and the scan goes on with the next user.
 */
package Utility.com.parablu;

import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveCollectionPage;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequest;
import com.microsoft.graph.requests.extensions.IDriveCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserCollectionPage;
import com.microsoft.graph.requests.extensions.IUserCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserRequestBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;

import unnamed.Graph;

/**
 * Reports, for every user, the size of a folder in the user's PB drive through Microsoft Graph.
 */
public class OneDriveFolderSizeUpdate {
	/**
	 * Binary units: mega is 1,048,576, giga 1,073,741,824 and tera 1,099,511,627,776 bytes.
	 */
	static long kilo = 1024;
	static long mega = (kilo * kilo);
	static long giga = (mega * kilo);
	static long tera = (giga * kilo);

	/**
	 * args[0] is the properties file with accessToken, folderPath and maxSize (bytes).
	 */
	public static void main(String[] args) throws Exception {
		PropertiesConfiguration config = new PropertiesConfiguration(args[0]);
		String accessToken = config.getProperty("accessToken").toString();
		String folderPath = config.getProperty("folderPath").toString();
		// maxSize must be a plain number of bytes; any other text throws NumberFormatException
		// before any request is made.
		long maxSize = Long.parseLong(config.getProperty("maxSize").toString());
		Graph graph = Graph.getInstance(accessToken);
		IGraphServiceClient client = GraphServiceClient.builder().authenticationProvider(graph).buildClient();
		List<Option> options = new ArrayList<Option>();
		// Only the first request carries $top; the next pages come with the page size already in
		// their link.
		options.add(new QueryOption("$top", "100"));
		IUserCollectionRequestBuilder usersRequestBuilder = client.users();
		IUserCollectionPage usersPage = usersRequestBuilder.buildRequest(options).get();
		int userCount = 0;
		while (usersPage != null) {
			for (User user : usersPage.getCurrentPage()) {
				userCount++;
				try {
					IUserRequestBuilder userRequestBuilder = client.users(user.id);
					IDriveCollectionRequestBuilder drivesRequestBuilder = userRequestBuilder.drives();
					IDriveCollectionRequest drivesRequest = drivesRequestBuilder.buildRequest();
					IDriveCollectionPage drives = drivesRequest.get();
					for (Drive drive : drives.getCurrentPage()) {
						// Drives are chosen by their raw JSON, so any drive field can decide
						// whether it is reported.
						if (isPBDrive(drive.getRawObject().toString())) {
							System.out.println(user.userPrincipalName + "....drive...." + drive.id + "....folder...." + folderPath
									+ "....size...." + getSizeForDriveFolder(client, drive.id, folderPath, maxSize));
						}
					}
				} catch (Exception e) {
					System.out.println(user.userPrincipalName + "....Exception..." + e.getMessage());
				}
			}
			// The next page is requested through the @odata.nextLink of this one, until there is none.
			usersRequestBuilder = usersPage.getNextPage();
			usersPage = usersRequestBuilder == null ? null : usersRequestBuilder.buildRequest().get();
		}
		System.out.println("....users checked...." + userCount);
	}

	/**
	 * The size of the item at folderPath in the drive, as getSize text, marked when it is above
	 * maxSize.
	 */
	static String getSizeForDriveFolder(IGraphServiceClient client, String driveId, String folderPath, long maxSize) {
		// The path is resolved relative to the drive root; for a folder, Graph reports the total
		// size of everything under it.
		DriveItem folder = client.drives(driveId).root().itemWithPath(folderPath).buildRequest().get();
		// A missing size counts as 0, so the item is reported as empty and is never over the
		// limit.
		long size = folder.size == null ? 0 : folder.size;
		String sizeText = getSize(size);
		// Strictly greater: a folder of exactly maxSize bytes is not marked.
		if (size > maxSize) {
			sizeText = sizeText + " ....over the limit of " + getSize(maxSize);
		}
		return sizeText;
	}

	public static String getSize(long size) {
		return ChunkSizeCheck.getSize(size);
	}

	private static boolean isPBDrive(String json) {
		return ChunkSizeCheck.isPBDrive(json);
	}
}
