/*
 * Reads the first sheet of the spreadsheet named in the properties file and, row by row, sets
 * loginId on the USER document whose userName matches column A to the value in column B. Rows with
 * a missing or blank cell are skipped with a message, and each update logs its matched count. At
 * the end it prints how many rows matched a user.
 */
package Utility.com.parablu;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.UpdateResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Sets loginId of users in USER from a spreadsheet: user name in column A, the new Okta or Azure AD
 * login id in column B.
 */
public class UpdateOktaOrAADLoginId {
    public static void main(String[] args) throws Exception {
        updateLoginId(args);

    }

    private static void updateLoginId(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String filePath = config.getProperty("filePath").toString();
		System.out.println("mongo IP:" + mongoIP);
		MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/parablu001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		MongoCollection usersDB = db.getCollection("USER");
		System.out.println("connectivity success  ");
		int updated = 0;
		// try-with-resources closes the workbook. Any exception from reading or updating ends the
		// loop, but the count so far is still printed and the client is closed.
		try (Workbook workbook = WorkbookFactory.create(new File(filePath))) {
			Sheet sheet = workbook.getSheetAt(0);
			// Every row is processed, including any heading row, which updates something only if
			// its column A text equals a real userName.
			for (Row row : sheet) {
				Cell userCell = row.getCell(0);
				Cell loginIdCell = row.getCell(1);
				if (userCell == null || loginIdCell == null || userCell.toString().trim().isEmpty()
						|| loginIdCell.toString().trim().isEmpty()) {
					System.out.println("....row " + (row.getRowNum() + 1) + " has an empty cell, skipped....");
					continue;
				}
				String userName = userCell.toString().trim();
				String loginId = loginIdCell.toString().trim();
				BasicDBObject andQuery = new BasicDBObject();
				List<BasicDBObject> whereQuery = new ArrayList<>();
				whereQuery.add(new BasicDBObject("userName", userName));
				andQuery.put("$and", whereQuery);
				BasicDBObject updateFields = new BasicDBObject();
				BasicDBObject updateQuery = new BasicDBObject();
				updateFields.append("loginId", loginId);
				updateQuery.append("$set", updateFields);
				// updateOne changes at most the first USER matching the name. If a name appears
				// again further down the sheet, loginId is set again, so the last row wins.
				UpdateResult result = usersDB.updateOne(andQuery, updateQuery);
				// A match counts as updated even when loginId already held that value.
				if (result.getMatchedCount() > 0) {
					updated++;
				}
				System.out.println(userName + "....loginId...." + loginId + "....matched...." + result.getMatchedCount());
			}
		} catch (Exception e) {
			System.out.println("Exception..." + e.getMessage());
			e.printStackTrace();
		}
		System.out.println("....users updated...." + updated);
		client.close();
    }
}
