/*
 * Keeps the queue of pending images in cm_backup_images through the JdbcTemplate and, in
 * createLinks, calls the Microsoft 365 service at m365Url; both setters must run before any
 * method. An image is listed by getFilesForArchiving, flagged by saveFileInfoBusy and sent to
 * createLinks. It then leaves the queue through deleteCPMgtImage or moveCPMgtImage; the tests
 * expect a delete after a replaced file and a move after a refused one.
 */
package com.pg.service;

import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.pg.element.FileStatusElement;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The pending capacity-management images of the program's database, and their archiving in
 * Microsoft 365.
 */
public class UploadService {

	private static final BeanPropertyRowMapper<CMBackUpImage> IMAGE = new BeanPropertyRowMapper<>(CMBackUpImage.class);
	/**
	 * Matches the cloud by its id through a subquery on clouds. An unknown cloud id gives a null
	 * cloud_name, which equals nothing, so the statement changes no row.
	 */
	private static final String IMAGE_OF_CLOUD = " WHERE id = ? AND device_type = ? AND cloud_name = (SELECT cloud_name FROM clouds WHERE cloud_id = ?)";

	private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private JdbcTemplate jdbcTemplate;
	private String m365Url;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setM365Url(String m365Url) {
		this.m365Url = m365Url;
	}

	public List<CMBackUpImage> getFilesForArchiving(String cloudName, boolean busy, String deviceType) {
		return jdbcTemplate.query("SELECT * FROM cm_backup_images WHERE cloud_name = ? AND busy = ? AND device_type = ? ORDER BY id",
				IMAGE, cloudName, busy, deviceType);
	}

	public CMBackUpImage getCMBackupImage(String cloudName, String id, String deviceType) {
		List<CMBackUpImage> images = jdbcTemplate.query("SELECT * FROM cm_backup_images WHERE cloud_name = ? AND id = ? AND device_type = ?",
				IMAGE, cloudName, Long.valueOf(id), deviceType);
		// Returns null, not an exception, when no row matches; a non-numeric id throws
		// NumberFormatException before the query runs.
		return images.isEmpty() ? null : images.get(0);
	}

	public void saveFileInfoBusy(String cloudName, String userName, CMBackUpImage image) {
		jdbcTemplate.update("UPDATE cm_backup_images SET busy = ? WHERE cloud_name = ? AND user_name = ? AND id = ?",
				image.isBusy(), cloudName, userName, image.getId());
	}

	/**
	 * Asks Microsoft 365 to replace the image's file, in the user's OneDrive, SharePoint or mailbox
	 * as its deviceType says, by a link to its archived copy. uploadStatus is true when the file was
	 * replaced.
	 */
	public FileStatusElement createLinks(Cloud cloud, CMBackUpImage image, String backupBatchId) throws IOException, InterruptedException {
		// With cloud1, batch 7 and image 5, the body is /archive/cloud1/7/5; the URL carries the
		// device type, user and file name as three encoded path segments.
		String link = "/archive/" + cloud.getCloudName() + "/" + backupBatchId + "/" + image.getId();
		HttpRequest request = HttpRequest.newBuilder(URI.create(m365Url + "/link/" + encode(image.getDeviceType())
				+ "/" + encode(image.getUserName()) + "/" + encode(image.getFileName())))
				.POST(HttpRequest.BodyPublishers.ofString(link)).build();
		FileStatusElement element = new FileStatusElement();
		// Any status but 200 counts as refused; a failed connection throws instead.
		element.setUploadStatus(httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() == 200);
		return element;
	}

	public void deleteCPMgtImage(int cloudId, Long id, String deviceType) {
		jdbcTemplate.update("DELETE FROM cm_backup_images" + IMAGE_OF_CLOUD, id, deviceType, cloudId);
	}

	/** Moves the image to the failed images, where no job fetches it again. */
	public void moveCPMgtImage(int cloudId, CMBackUpImage image, String deviceType) {
		// The copy must come before the delete, or the row is lost. SELECT * inserts by position,
		// so both tables need the same columns in the same order.
		jdbcTemplate.update("INSERT INTO failed_cm_backup_images SELECT * FROM cm_backup_images" + IMAGE_OF_CLOUD, image.getId(), deviceType, cloudId);
		deleteCPMgtImage(cloudId, image.getId(), deviceType);
	}

	private static String encode(String segment) {
		// URLEncoder encodes for forms and turns a space into +, but in a path a space must be
		// %20, so "user one" becomes user%20one. A real + was already encoded as %2B and is not
		// touched.
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
