/*
 * Gives every test the same setting. The class initialiser starts a local server for the Microsoft
 * 365 calls once per JVM and points m365.url at it, and context() opens the program's Spring
 * context on a fresh H2 database with the scheduler stopped. The insert helpers add cloud 1,
 * images and batches, and startJobs or runJobs then let chosen Quartz jobs run and wait for them.
 */
package com.pg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the Microsoft 365 stand-in of stubs/ once for all tests, and opens the context that Main
 * loads on a database of each test's own.
 */
public final class TestSupport {

	public static final Path M365_FOLDER;

	static {
		try {
			M365_FOLDER = Files.createTempDirectory("m365");
			int port;
			// Port 0 lets the system pick a free port, which is read and then released so the
			// server process can bind it.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// Runs the single source file with the tests' own JVM and passes it the port and the
			// folder that holds the users' files; inheritIO shows its output with the tests'
			// output.
			Process standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"stubs/M365StandIn.java", String.valueOf(port), M365_FOLDER.toString()).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
			System.setProperty("m365.url", "http://localhost:" + port);
			// Waits until the server accepts a connection: up to 302 attempts 200 ms apart, about
			// a minute, before the last IOException fails the initialiser.
			for (int tries = 0;; tries++) {
				try (Socket socket = new Socket("localhost", port)) {
					break;
				} catch (IOException e) {
					if (tries > 300) {
						throw e;
					}
					Thread.sleep(200);
				}
			}
		} catch (Exception e) {
			// Any failure here makes the class unusable, so every test that touches it errors.
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestSupport() {
	}

	/** The program's context with its scheduler not yet started, on a new in-memory database. */
	public static ClassPathXmlApplicationContext context() {
		System.setProperty("schedulerAutoStartup", "false");
		// A random UUID names a new in-memory H2 database for each call, and DB_CLOSE_DELAY=-1
		// keeps it alive while no connection is open, until the JVM ends.
		System.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		return new ClassPathXmlApplicationContext("applicationContext.xml");
	}

	/** Cloud 1, named cloud1, with a client id and secret and the customisable details named. */
	public static void insertCloud(JdbcTemplate jdbc, String... details) {
		// The fixed cloud_id 1 and cloud_name cloud1 are the values the tests pass to the
		// services.
		jdbc.update("INSERT INTO clouds (cloud_id, cloud_name, client_id, client_secret) VALUES (1, 'cloud1', 'id', 'secret')");
		for (String detail : details) {
			jdbc.update("INSERT INTO cloud_customisable_details (cloud_id, name) VALUES (1, ?)", detail);
		}
	}

	/** A pending image of cloud1; returns its file at the stand-in, written there when it exists. */
	public static Path insertImage(JdbcTemplate jdbc, String deviceType, long size, boolean exists) throws IOException {
		// The path deviceType/user one/fileName mirrors the three segments that createLinks sends,
		// so a replaced file's content becomes the link it was given.
		Path file = M365_FOLDER.resolve(deviceType).resolve("user one").resolve(UUID.randomUUID() + ".docx");
		if (exists) {
			Files.createDirectories(file.getParent());
			Files.writeString(file, "content");
		}
		jdbc.update("INSERT INTO cm_backup_images (cloud_name, user_name, file_name, device_type, size_in_bytes, last_modified_time)"
				+ " VALUES ('cloud1', 'user one', ?, ?, ?, 1765800000000)", file.getFileName().toString(), deviceType, size);
		return file;
	}

	public static long insertBatch(JdbcTemplate jdbc, String productType, String status, boolean manual, String total, String errorCode) {
		jdbc.update("INSERT INTO cp_backup_batches (cloud_id, product_type, status, manual_job, total_no_of_files, error_code) VALUES (1, ?, ?, ?, ?, ?)",
				productType, status, manual, total, errorCode);
		// MAX(id) is taken as the new row's id, which holds while the tests insert batches one at
		// a time.
		return jdbc.queryForObject("SELECT MAX(id) FROM cp_backup_batches", Long.class);
	}

	/** Starts the scheduler with only the triggers of the jobs named; the latch opens once each has run. */
	public static CountDownLatch startJobs(ClassPathXmlApplicationContext context, Class<?>... jobClasses) throws Exception {
		Scheduler scheduler = context.getBean(Scheduler.class);
		// Every trigger whose job class is not among those named is removed before the start, so
		// only those jobs run.
		for (TriggerKey key : scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup())) {
			if (!List.of(jobClasses).contains(scheduler.getJobDetail(scheduler.getTrigger(key).getJobKey()).getJobClass())) {
				scheduler.unscheduleJob(key);
			}
		}
		CountDownLatch done = new CountDownLatch(jobClasses.length);
		// The listener counts down on every run of any job and is added before start so that no
		// run is missed; the latch expects one run per class named.
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return "test";
			}

			@Override
			public void jobWasExecuted(JobExecutionContext jobContext, JobExecutionException e) {
				done.countDown();
			}
		});
		scheduler.start();
		return done;
	}

	public static void runJobs(ClassPathXmlApplicationContext context, Class<?>... jobClasses) throws Exception {
		// Fails the test if the jobs have not all run within ten minutes.
		assertTrue(startJobs(context, jobClasses).await(10, TimeUnit.MINUTES), "jobs did not end");
	}
}
