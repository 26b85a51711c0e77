/*
 * Runs the program's Quartz jobs through the real scheduler, via TestSupport.startJobs or runJobs,
 * on a database made fresh for every test, then checks the rows and the files at the Microsoft 365
 * server. Most capacity tests share archivesInACompletedBatch: one image whose file exists and one
 * whose file is missing. Afterwards the queue must be empty, the missing file's row must be among
 * the failed images, and the batch must be COMPLETED. Other tests hold a batch PAUSED or STOPPED
 * during a run, switch jobs off through system properties, or call a job's methods directly.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.pg.TestSupport;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.UtilService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** Each job as the program's scheduler runs it, on the test's own data, with the stand-in running. */
class JobsTest {

	private ClassPathXmlApplicationContext context;
	private JdbcTemplate jdbc;
	private UtilService utilService;

	@BeforeEach
	void open() {
		context = TestSupport.context();
		jdbc = context.getBean(JdbcTemplate.class);
		utilService = context.getBean(UtilService.class);
	}

	@AfterEach
	void close() {
		context.close();
	}

	@Test
	void exchangeTokenJobSavesANewTokenOnCloudOne() throws Exception {
		TestSupport.insertCloud(jdbc, "exchange backup enabled");
		TestSupport.runJobs(context, EWSTokenUpdateJob.class);
		assertNotNull(jdbc.queryForObject("SELECT ews_token FROM clouds WHERE cloud_id = 1", String.class));
	}

	@Test
	void oneDriveJobArchivesThePendingImagesInACompletedBatch() throws Exception {
		// With no batch given, the job's own latest batch is checked; 2/2 counts both images,
		// although only one file was replaced.
		assertEquals("2/2", archivesInACompletedBatch(ODBCapacityMgmtJob.class, "ONEDRIVE", null).getUploadedFiles());
	}

	@Test
	void oneDriveManualJobArchivesThePendingImagesInTheManualBatch() throws Exception {
		// The manual batch is STARTED with no total; the job must finish under its id rather than
		// open a new batch.
		long manual = TestSupport.insertBatch(jdbc, "ONEDRIVE", "STARTED", true, null, null);
		assertEquals("2/2", archivesInACompletedBatch(ODBCapacityManualMgmtJob.class, "ONEDRIVE", manual).getUploadedFiles());
	}

	@Test
	void sharePointJobArchivesThePendingImagesInACompletedBatch() throws Exception {
		assertEquals("2/2", archivesInACompletedBatch(SPCapacityMgmtJob.class, "SHAREPOINT", null).getUploadedFiles());
	}

	@Test
	void sharePointManualJobArchivesThePendingImagesInTheManualBatch() throws Exception {
		long manual = TestSupport.insertBatch(jdbc, "SHAREPOINT", "STARTED", true, null, null);
		assertEquals("2/2", archivesInACompletedBatch(SPCapacityManualMgmtJob.class, "SHAREPOINT", manual).getUploadedFiles());
	}

	@Test
	void outlookManualJobArchivesInParallelAndCompletesTheBatchWithOrWithoutItsTotal() throws Exception {
		long manual = TestSupport.insertBatch(jdbc, "OUTLOOK", "STARTED", true, "2", null);
		assertEquals("2/2", archivesInACompletedBatch(OutlookCapacityManualMgmtJob.class, "OUTLOOK", manual).getUploadedFiles());

		// A new context brings a new empty database, so the second run keeps no rows from the
		// first. Its total is null, so only the done count, 2, is checked.
		close();
		open();
		manual = TestSupport.insertBatch(jdbc, "OUTLOOK", "STARTED", true, null, null);
		assertEquals(2, archivesInACompletedBatch(OutlookCapacityManualMgmtJob.class, "OUTLOOK", manual).getNoOfFiles());
	}

	/**
	 * One image whose file exists is linked and deleted, one whose file is missing is moved; the
	 * batch, the manual one where given, ends COMPLETED with both counted and the size of the first.
	 */
	private CPBackupBatch archivesInACompletedBatch(Class<?> jobClass, String type, Long manualBatch) throws Exception {
		TestSupport.insertCloud(jdbc);
		// With sizes 100 and 50, the batch must hold 100 bytes: only the replaced file's size is
		// added, while both images count as done.
		Path present = TestSupport.insertImage(jdbc, type, 100, true);
		Path missing = TestSupport.insertImage(jdbc, type, 50, false);

		TestSupport.runJobs(context, jobClass);

		assertArchived(type, present, missing);
		CPBackupBatch batch = utilService.getLatestCPBackupBatch(1, type);
		if (manualBatch != null) {
			assertEquals(manualBatch, batch.getId());
		}
		assertEquals("COMPLETED", batch.getStatus());
		assertEquals(100L, size(batch.getId()));
		return batch;
	}

	private void assertArchived(String type, Path present, Path missing) throws IOException {
		// Nothing of the type is pending, only the missing file's row moved to the failed images,
		// and the present file now holds its /archive/cloud1/ link.
		assertEquals(0, pending(type));
		assertEquals(List.of(missing.getFileName().toString()), jdbc.queryForList("SELECT file_name FROM failed_cm_backup_images", String.class));
		assertTrue(Files.readString(present).startsWith("/archive/cloud1/"));
	}

	@Test
	void pooledArchivingKeepsOneLoopATaskAndTakesPendingImagesUntilTheJobIsNoLongerRunning() throws Exception {
		TestSupport.insertCloud(jdbc);
		// A value of 1 keeps the waits below short, since the wait after the flag is cleared is
		// this value plus two seconds; the finally block removes it so that later tests read the
		// file's value.
		System.setProperty("delayInUploadInSec", "1");
		try {
			for (Class<?> jobClass : List.of(ODBCapacityMgmtJob.class, ODBCapacityManualMgmtJob.class, SPCapacityMgmtJob.class, SPCapacityManualMgmtJob.class)) {
				// The four pooled jobs run in turn on the same cloud; names that start with ODB
				// take ONEDRIVE images, the others take SHAREPOINT images.
				pooledArchiving(jobClass, jobClass.getSimpleName().startsWith("ODB") ? "ONEDRIVE" : "SHAREPOINT");
			}
		} finally {
			System.clearProperty("delayInUploadInSec");
		}
	}

	private void pooledArchiving(Class<?> jobClass, String type) throws Exception {
		// Failed rows left by the previous job class would break the exact list check in
		// assertArchived.
		jdbc.update("DELETE FROM failed_cm_backup_images");
		Path present = TestSupport.insertImage(jdbc, type, 100, true);
		Path missing = TestSupport.insertImage(jdbc, type, 50, false);
		// A new instance of the job, with its services injected by type, runs here outside the
		// scheduler.
		Object job = context.getAutowireCapableBeanFactory().autowire(jobClass, AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
		ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
		CompletionService<String> pool = new ExecutorCompletionService<>(executor);
		// One task that has already finished is queued before the call, so the completion service
		// already holds a done result and the executor counts one completed task.
		pool.submit(() -> "finished");
		MemoryStore.put("isJobRunning", true);

		// Reflection finds the method by its exact parameter types; the empty list and the batch
		// id "1" are its last two arguments.
		jobClass.getMethod("checkThreadStatusAndStartUpload", Cloud.class, ExecutorService.class, CompletionService.class, List.class, String.class)
				.invoke(job, utilService.getCloud(1), executor, pool, new ArrayList<>(), "1");
		// Waits up to 30 seconds, 300 times 100 ms, for both images to leave the queue.
		for (int i = 0; i < 300 && pending(type) > 0; i++) {
			Thread.sleep(100);
		}
		assertArchived(type, present, missing);
		Thread.sleep(3000);
		// After 3 seconds, the count of submitted but unfinished tasks is sampled five times and
		// the lowest kept; more than one means several upload loops for one task. For example,
		// taskCount 3 with 2 completed gives 1, which passes.
		long unfinished = Long.MAX_VALUE;
		for (int i = 0; i < 5; i++) {
			Thread.sleep(100);
			unfinished = Math.min(unfinished, executor.getTaskCount() - executor.getCompletedTaskCount());
		}
		assertTrue(unfinished <= 1, jobClass.getSimpleName() + " runs " + unfinished + " upload loops for one task");

		MemoryStore.put("isJobRunning", false);
		// With the flag false and the delay at 1, a 3-second wait lets running loops see the flag;
		// an image added after that must stay pending with its file unchanged.
		Thread.sleep(TimeUnit.SECONDS.toMillis(PCHelperConstant.getDelayInUploadInSec() + 2));
		Path queued = TestSupport.insertImage(jdbc, type, 10, true);
		Thread.sleep(3000);
		executor.shutdownNow();
		assertEquals(1, pending(type));
		assertEquals("content", Files.readString(queued));
		// Clears the image that is left, so the next job class starts with an empty queue.
		jdbc.update("DELETE FROM cm_backup_images");
	}

	@Test
	void anOpenManualBatchMakesTheAutomaticJobDoNothing() throws Exception {
		TestSupport.insertCloud(jdbc);
		TestSupport.insertImage(jdbc, "ONEDRIVE", 100, true);
		// An open manual ONEDRIVE batch with total 1 makes the automatic job leave the image
		// pending and add no batch, so the manual batch stays latest at 0/1.
		long manual = TestSupport.insertBatch(jdbc, "ONEDRIVE", "STARTED", true, "1", null);

		TestSupport.runJobs(context, ODBCapacityMgmtJob.class);

		assertEquals(1, pending("ONEDRIVE"));
		assertEquals(manual, utilService.getLatestCPBackupBatch(1, "ONEDRIVE").getId());
		assertEquals("0/1", utilService.getLatestCPBackupBatch(1, "ONEDRIVE").getUploadedFiles());
	}

	@Test
	void aStopCodeSetDuringARunEndsItAndLeavesTheBatchOpen() throws Exception {
		TestSupport.insertCloud(jdbc);
		TestSupport.insertImage(jdbc, "ONEDRIVE", 100, true);
		TestSupport.insertImage(jdbc, "ONEDRIVE", 100, true);
		long batchId = TestSupport.insertBatch(jdbc, "ONEDRIVE", "STARTED", true, null, "0");

		CountDownLatch done = TestSupport.startJobs(context, ODBCapacityManualMgmtJob.class);
		// Waits up to a minute until one of the two images is counted, then sets the batch to
		// STOPPED with error code 1207 while the run is still going.
		for (int i = 0; i < 600 && !"1/2".equals(utilService.getCPBackupBatchById(1, "" + batchId).getUploadedFiles()); i++) {
			Thread.sleep(100);
		}
		jdbc.update("UPDATE cp_backup_batches SET status = 'STOPPED', error_code = '1207' WHERE id = ?", batchId);
		// The job must end within a minute, leaving the second image pending, the status STOPPED
		// and no end time.
		assertTrue(done.await(1, TimeUnit.MINUTES));

		assertEquals(1, pending("ONEDRIVE"));
		CPBackupBatch batch = utilService.getCPBackupBatchById(1, "" + batchId);
		assertEquals("STOPPED", batch.getStatus());
		assertNull(batch.getBatchEndTimestamp());
	}

	@Test
	void aPausedBatchIsWaitedOnThenFinishedUnderItsOwnId() throws Exception {
		TestSupport.insertCloud(jdbc);
		TestSupport.insertImage(jdbc, "SHAREPOINT", 100, true);
		long batchId = TestSupport.insertBatch(jdbc, "SHAREPOINT", "PAUSED", true, "1", "1992");

		CountDownLatch done = TestSupport.startJobs(context, SPCapacityManualMgmtJob.class);
		// While the batch is PAUSED, the job must neither finish within 3 seconds nor archive the
		// image; setting STARTED with error code 0 lets it go on.
		assertFalse(done.await(3, TimeUnit.SECONDS));
		assertEquals(1, pending("SHAREPOINT"));
		jdbc.update("UPDATE cp_backup_batches SET status = 'STARTED', error_code = '0' WHERE id = ?", batchId);
		assertTrue(done.await(1, TimeUnit.MINUTES));

		assertEquals(0, pending("SHAREPOINT"));
		// Only one batch row exists, so the job finished the paused batch instead of opening
		// another.
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM cp_backup_batches", Integer.class));
		CPBackupBatch batch = utilService.getCPBackupBatchById(1, "" + batchId);
		assertEquals("COMPLETED", batch.getStatus());
		assertEquals("1/1", batch.getUploadedFiles());
	}

	@Test
	void updateBackupBatchTakesTheAmountsOffAgainWhenDoneWouldPassTotal() {
		TestSupport.insertCloud(jdbc);
		long batchId = TestSupport.insertBatch(jdbc, "SHAREPOINT", "STARTED", false, "1", null);
		SPCapacityMgmtJob job = new SPCapacityMgmtJob();
		job.setUtilService(utilService);

		// The first call brings the batch to 1 of 1 and 100 bytes. A second call of 1 file and 70
		// bytes would make it 2/1, so the test expects it back at 1/1 with still 100 bytes.
		job.updateBackupBatch(utilService.getCPBackupBatchById(1, "" + batchId), utilService.getCloud(1), 1, 100L);
		assertEquals("1/1", utilService.getCPBackupBatchById(1, "" + batchId).getUploadedFiles());
		job.updateBackupBatch(utilService.getCPBackupBatchById(1, "" + batchId), utilService.getCloud(1), 1, 70L);
		assertEquals("1/1", utilService.getCPBackupBatchById(1, "" + batchId).getUploadedFiles());
		assertEquals(100L, size(batchId));
	}

	@Test
	void stopJobsEnabledMakesEveryJobReturnAtOnce() throws Exception {
		// stopJobsEnabled=true must also stop EWSTokenUpdateJob, so that job runs here too.
		switchedOffJobsChangeNothing("stopJobsEnabled", "true", EWSTokenUpdateJob.class);
	}

	@Test
	void capacityMgmtJobTriggerOffMakesTheCapacityJobsReturnAtOnce() throws Exception {
		// With CapacityMgmtJobTrigger false, only the five capacity jobs run.
		switchedOffJobsChangeNothing("CapacityMgmtJobTrigger", "false");
	}

	private void switchedOffJobsChangeNothing(String setting, String value, Class<?>... otherJobs) throws Exception {
		TestSupport.insertCloud(jdbc, "Exchange Backup Enabled");
		for (String type : List.of("ONEDRIVE", "SHAREPOINT", "OUTLOOK")) {
			TestSupport.insertImage(jdbc, type, 100, true);
		}
		// One pending image of each type and an open manual OUTLOOK batch with total 1 give every
		// job something to do.
		TestSupport.insertBatch(jdbc, "OUTLOOK", "STARTED", true, "1", null);
		List<Class<?>> jobs = new ArrayList<>(List.of(ODBCapacityMgmtJob.class, ODBCapacityManualMgmtJob.class,
				SPCapacityMgmtJob.class, SPCapacityManualMgmtJob.class, OutlookCapacityManualMgmtJob.class));
		jobs.addAll(List.of(otherJobs));
		// As a system property, the setting overrides privacygateway.properties for this run only;
		// the finally block clears it.
		System.setProperty(setting, value);
		try {
			TestSupport.runJobs(context, jobs.toArray(new Class<?>[0]));
		} finally {
			System.clearProperty(setting);
		}

		// Nothing changed: the three images are still pending, no batch was added, the one batch
		// stays at 0/1, and no token was saved.
		assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM cm_backup_images", Integer.class));
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM cp_backup_batches", Integer.class));
		assertEquals("0/1", utilService.getLatestCPBackupBatch(1, "OUTLOOK").getUploadedFiles());
		assertNull(jdbc.queryForObject("SELECT ews_token FROM clouds WHERE cloud_id = 1", String.class));
	}

	private int pending(String type) {
		return jdbc.queryForObject("SELECT COUNT(*) FROM cm_backup_images WHERE device_type = ?", Integer.class, type);
	}

	/**
	 * size_in_bytes is not a CPBackupBatch property, so it is read straight from the table.
	 */
	private long size(long batchId) {
		return jdbc.queryForObject("SELECT size_in_bytes FROM cp_backup_batches WHERE id = ?", Long.class, batchId);
	}
}
