/*
 * Checks UtilService and UploadService directly against the Microsoft 365 server that TestSupport
 * starts. Each test gets its own context and database, so no rows carry over; cloud 1, named
 * cloud1, is inserted before each test, and close() shuts the context down afterwards.
 */
package com.pg.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.pg.TestSupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class ServicesTest {

	private ClassPathXmlApplicationContext context;
	private JdbcTemplate jdbc;
	private UtilService utilService;
	private UploadService uploadService;

	@BeforeEach
	void open() {
		context = TestSupport.context();
		jdbc = context.getBean(JdbcTemplate.class);
		utilService = context.getBean(UtilService.class);
		uploadService = context.getBean(UploadService.class);
		TestSupport.insertCloud(jdbc);
	}

	@AfterEach
	void close() {
		context.close();
	}

	@Test
	void openBatchIsTheNewestStartedOrPausedOneAndLatestTheNewestOfAll() {
		// The open ONEDRIVE batch is the PAUSED one even though the COMPLETED one is newer. The
		// SHAREPOINT row never answers for ONEDRIVE, and OUTLOOK, which has no batch, gives null
		// from both reads.
		long paused = TestSupport.insertBatch(jdbc, "ONEDRIVE", "PAUSED", true, "2", "1992");
		long completed = TestSupport.insertBatch(jdbc, "ONEDRIVE", "COMPLETED", false, "1", "0");
		TestSupport.insertBatch(jdbc, "SHAREPOINT", "STARTED", false, "1", "0");

		assertEquals(paused, utilService.getCPBackupBatch(1, "ONEDRIVE").getId());
		assertTrue(utilService.getCPBackupBatch(1, "ONEDRIVE").isManualJob());
		assertEquals(completed, utilService.getLatestCPBackupBatch(1, "ONEDRIVE").getId());
		assertNull(utilService.getCPBackupBatch(1, "OUTLOOK"));
		assertNull(utilService.getLatestCPBackupBatch(1, "OUTLOOK"));
	}

	@Test
	void countsAddUpToDoneOverTotalEvenFromParallelCallers() {
		CPBackupBatch batch = new CPBackupBatch();
		batch.setStatus("STARTED");
		batch.setProductType("OUTLOOK");
		batch.setTotalNoOfFiles("40");
		// The first save creates the row. After 40 parallel increments of 1 file and 10 bytes, the
		// second save must return the same id and keep the counts, giving 40/40 and 400 bytes.
		String id = utilService.saveCPBackupBatch(1, batch);

		IntStream.range(0, 40).parallel().forEach(i -> utilService.updateCPBackupBatch(1, id, 1, 10));
		batch.setStatus("COMPLETED");
		assertEquals(id, utilService.saveCPBackupBatch(1, batch));

		CPBackupBatch saved = utilService.getCPBackupBatchById(1, id);
		assertEquals("40/40", saved.getUploadedFiles());
		assertEquals("COMPLETED", saved.getStatus());
		assertEquals(400L, jdbc.queryForObject("SELECT size_in_bytes FROM cp_backup_batches WHERE id = ?", Long.class, Long.valueOf(id)));
	}

	@Test
	void deleteTakesAnImageOffTheQueueAndMoveKeepsItAmongTheFailed() throws IOException {
		TestSupport.insertImage(jdbc, "SHAREPOINT", 10, true);
		TestSupport.insertImage(jdbc, "SHAREPOINT", 20, true);
		// Of the two SHAREPOINT images, one is deleted and the other moved, so none stay pending
		// and only the moved one's id is in the failed table.
		List<CMBackUpImage> images = uploadService.getFilesForArchiving("cloud1", false, "SHAREPOINT");
		assertEquals(2, images.size());

		uploadService.deleteCPMgtImage(1, images.get(0).getId(), "SHAREPOINT");
		uploadService.moveCPMgtImage(1, images.get(1), "SHAREPOINT");

		assertTrue(uploadService.getFilesForArchiving("cloud1", false, "SHAREPOINT").isEmpty());
		assertNull(uploadService.getCMBackupImage("cloud1", images.get(1).getId().toString(), "SHAREPOINT"));
		assertEquals(List.of(images.get(1).getId()), jdbc.queryForList("SELECT id FROM failed_cm_backup_images", Long.class));
	}

	@Test
	void createLinksReplacesAFileThatExistsAndIsRefusedForOneThatDoesNot() throws Exception {
		Path present = TestSupport.insertImage(jdbc, "ONEDRIVE", 10, true);
		Path missing = TestSupport.insertImage(jdbc, "ONEDRIVE", 20, false);
		List<CMBackUpImage> images = uploadService.getFilesForArchiving("cloud1", false, "ONEDRIVE");
		Cloud cloud = utilService.getCloud(1);

		// The first image's file exists and is overwritten with its link /archive/cloud1/7/<id>;
		// the second image's file does not exist, the request is refused, and no file is made for
		// it.
		assertTrue(uploadService.createLinks(cloud, images.get(0), "7").isUploadStatus());
		assertEquals("/archive/cloud1/7/" + images.get(0).getId(), Files.readString(present));
		assertFalse(uploadService.createLinks(cloud, images.get(1), "7").isUploadStatus());
		assertFalse(Files.exists(missing));
	}

	@Test
	void tokenIsSavedOnTheCloudAndARequestWithoutCredentialsIsRefused() throws Exception {
		// Cloud 1 has a client id and secret, so its token is saved with an expiry in the future.
		utilService.updateEWSToken(1);
		assertNotNull(jdbc.queryForObject("SELECT ews_token FROM clouds WHERE cloud_id = 1", String.class));
		assertTrue(jdbc.queryForObject("SELECT ews_token_expiry FROM clouds WHERE cloud_id = 1", Long.class) > System.currentTimeMillis());

		// Cloud 2 has no credentials, so the request fails with IOException and its ews_token
		// stays null.
		jdbc.update("INSERT INTO clouds (cloud_id, cloud_name) VALUES (2, 'cloud2')");
		assertThrows(IOException.class, () -> utilService.updateEWSToken(2));
		assertNull(jdbc.queryForObject("SELECT ews_token FROM clouds WHERE cloud_id = 2", String.class));
	}
}
