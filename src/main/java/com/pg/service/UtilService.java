/*
 * Reads and writes clouds and cp_backup_batches through the JdbcTemplate and fetches Exchange
 * tokens from m365Url/token; both setters must run before any call. Every batch read goes through
 * findBatch, which prefixes SELECT_BATCH and returns the first row or null. A batch is created by
 * saveCPBackupBatch, grown by updateCPBackupBatch as files finish, and saved again with its new
 * status; the two writes touch separate columns, so neither undoes the other.
 */
package com.pg.service;

import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Clouds and their backup batches in the program's database, and the Exchange token of a cloud
 * from the Microsoft 365 token service.
 */
public class UtilService {

	private static final BeanPropertyRowMapper<CPBackupBatch> BATCH = new BeanPropertyRowMapper<>(CPBackupBatch.class);
	/**
	 * no_of_files 3 and total_no_of_files "5" read as "3/5". BeanPropertyRowMapper puts this into
	 * uploadedFiles and skips columns that have no property, such as size_in_bytes.
	 */
	private static final String SELECT_BATCH = "SELECT b.*, CONCAT(no_of_files, '/', total_no_of_files) AS uploaded_files FROM cp_backup_batches b ";
	/**
	 * The token reply is searched with these patterns, not parsed as JSON; the first access_token
	 * string and the first expires_in number found are used.
	 */
	private static final Pattern ACCESS_TOKEN = Pattern.compile("\"access_token\"\\s*:\\s*\"([^\"]+)\"");
	private static final Pattern EXPIRES_IN = Pattern.compile("\"expires_in\"\\s*:\\s*(\\d+)");

	private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private JdbcTemplate jdbcTemplate;
	private String m365Url;

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setM365Url(String m365Url) {
		this.m365Url = m365Url;
	}

	public Cloud getCloud(int cloudId) {
		Cloud cloud = jdbcTemplate.queryForObject("SELECT cloud_id, cloud_name FROM clouds WHERE cloud_id = ?",
				new BeanPropertyRowMapper<>(Cloud.class), cloudId);
		cloud.setCloudCustomisableDetails(jdbcTemplate.query("SELECT name FROM cloud_customisable_details WHERE cloud_id = ?",
				new BeanPropertyRowMapper<>(CloudCustomisableDetails.class), cloudId));
		return cloud;
	}

	/** The newest batch of that type that is still open (STARTED or PAUSED), else null. */
	public CPBackupBatch getCPBackupBatch(int cloudId, String productType) {
		// ORDER BY id DESC LIMIT 1 keeps the open batch with the highest id, so a PAUSED batch and
		// a STARTED one are told apart only by id.
		return findBatch("WHERE cloud_id = ? AND product_type = ? AND status IN (?, ?) ORDER BY id DESC LIMIT 1",
				cloudId, productType, CPBackupBatch.STATUS.STARTED.name(), "PAUSED");
	}

	/** The newest batch of that type whatever its status, else null. */
	public CPBackupBatch getLatestCPBackupBatch(int cloudId, String productType) {
		return findBatch("WHERE cloud_id = ? AND product_type = ? ORDER BY id DESC LIMIT 1", cloudId, productType);
	}

	public CPBackupBatch getCPBackupBatchById(int cloudId, String id) {
		return findBatch("WHERE cloud_id = ? AND id = ?", cloudId, Long.valueOf(id));
	}

	private CPBackupBatch findBatch(String where, Object... args) {
		List<CPBackupBatch> batches = jdbcTemplate.query(SELECT_BATCH + where, BATCH, args);
		return batches.isEmpty() ? null : batches.get(0);
	}

	/**
	 * Inserts a batch without an id, then writes its fields. The counts of done files and size are
	 * written by updateCPBackupBatch alone.
	 */
	public String saveCPBackupBatch(int cloudId, CPBackupBatch batch) {
		if (batch.getId() == null) {
			// The row is first inserted with cloud_id alone so that the database hands out the id;
			// the UPDATE below then writes every field, the same path for a new batch and an old
			// one.
			KeyHolder key = new GeneratedKeyHolder();
			jdbcTemplate.update(connection -> {
				PreparedStatement statement = connection.prepareStatement("INSERT INTO cp_backup_batches (cloud_id) VALUES (?)", new String[] { "ID" });
				statement.setInt(1, cloudId);
				return statement;
			}, key);
			batch.setId(key.getKey().longValue());
		}
		// no_of_files and size_in_bytes are left out, so saving a batch, even as COMPLETED, never
		// resets counts that updateCPBackupBatch added in the meantime. An id that belongs to
		// another cloud matches no row, yet it is still returned.
		jdbcTemplate.update("UPDATE cp_backup_batches SET product_type = ?, status = ?, manual_job = ?, total_no_of_files = ?, error_code = ?,"
				+ " user_name = ?, deviceuuid = ?, batch_start_timestamp = ?, batch_end_timestamp = ? WHERE id = ? AND cloud_id = ?",
				batch.getProductType(), batch.getStatus(), batch.isManualJob(), batch.getTotalNoOfFiles(), batch.getErrorCode(),
				batch.getUserName(), batch.getDeviceUUID(), batch.getBatchStartTimestamp(), batch.getBatchEndTimestamp(), batch.getId(), cloudId);
		return batch.getId().toString();
	}

	/** Adds to the batch's counts in one statement, so that parallel callers lose none. */
	public void updateCPBackupBatch(int cloudId, String batchId, int files, long size) {
		// The database does the adding, so no call's amounts are lost: 40 parallel calls of 1 file
		// and 10 bytes end at 40 files and 400 bytes. Negative amounts subtract.
		jdbcTemplate.update("UPDATE cp_backup_batches SET no_of_files = no_of_files + ?, size_in_bytes = size_in_bytes + ? WHERE id = ? AND cloud_id = ?",
				files, size, Long.valueOf(batchId), cloudId);
	}

	/** Gets a new Exchange token with the cloud's client id and secret and saves it with its expiry. */
	public void updateEWSToken(int cloudId) throws IOException, InterruptedException {
		// Spring's row map ignores the letter case of column names, so these lower-case keys find
		// the columns however the database spells them; a missing cloud row makes queryForMap
		// throw.
		Map<String, Object> credentials = jdbcTemplate.queryForMap("SELECT client_id, client_secret FROM clouds WHERE cloud_id = ?", cloudId);
		String form = "grant_type=client_credentials&client_id=" + encode(credentials.get("client_id"))
				+ "&client_secret=" + encode(credentials.get("client_secret"));
		HttpRequest request = HttpRequest.newBuilder(URI.create(m365Url + "/token"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		Matcher token = ACCESS_TOKEN.matcher(response.body());
		Matcher expiresIn = EXPIRES_IN.matcher(response.body());
		// The status and both fields are checked before anything is written, so a refused request
		// leaves ews_token and its expiry as they were.
		if (response.statusCode() != 200 || !token.find() || !expiresIn.find()) {
			throw new IOException("token service refused cloud " + cloudId + ": " + response.statusCode());
		}
		// expires_in is in seconds: a reply of 3600 gives now plus 3,600,000 milliseconds.
		long expiry = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Long.parseLong(expiresIn.group(1)));
		jdbcTemplate.update("UPDATE clouds SET ews_token = ?, ews_token_expiry = ? WHERE cloud_id = ?", token.group(1), expiry, cloudId);
	}

	private static String encode(Object value) {
		// A null column is sent as an empty value, not as the word null.
		return URLEncoder.encode(Objects.toString(value, ""), StandardCharsets.UTF_8);
	}
}
