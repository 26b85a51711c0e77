/*
 * Runs one manual Outlook archiving batch from a Quartz trigger. If the batch is paused, the job
 * waits for it to resume. Otherwise it saves the batch as STARTED, then keeps fetching candidate
 * images and handing each one, on parallel stream threads, to processBkpImage. That method uploads
 * the image through processFiles and uploadFile, then deletes or moves the image record and adds
 * to the batch counters. The loop ends on a stop or pause error code, a finished "backedUp/total"
 * count, or an empty fetch. The batch is then either polled by a timer while it stays paused or
 * marked COMPLETED.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.pg.element.DeletedUser;
import com.pg.element.DeletedUsersElement;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz keeps the job data map after each run and never overlaps two runs of this job detail;
 * concurrency inside a run comes from the parallel stream and the polling Timer thread.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class OutlookCapacityManualMgmtJob extends QuartzJobBean implements Job {

	private static Logger logger = LogManager.getLogger(OutlookCapacityManualMgmtJob.class);
	private static final String IS_JOB_RUNNING = "isJobRunning";
	/**
	 * Matched against the batch's error code. Either value ends the processing loop, but only the
	 * paused value keeps the post-loop timer polling.
	 */
	private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
	private static final String PAUSED_BACKUP_ERROR_CODE = "1992";


	/**
	 * Static queue shared by every instance of the class. It is refilled by getMessagesToProcess
	 * when empty and drained one head element at a time by getFileForProcessing.
	 */
	private static List<CMBackUpImage> fileInfoList = null;

	private TimerTask backupTimerTask = null;
	private Timer backupTimer = null;
	private UploadService uploadService;
	private UtilService utilService;
	/**
	 * Ids handed out by getFileForProcessing. processFiles removes an id once its upload and
	 * record cleanup finish without an exception.
	 */
	private Set<String> filesUnderProcess = new HashSet<>();

	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;

	}

	@Override
	protected void executeInternal(JobExecutionContext arg0)
			throws JobExecutionException {

		// The enable flag is looked up under the capacity trigger name, so turning that trigger
		// off also silences this job.
		if(!PCHelperConstant.isJobEnabled("CapacityMgmtJobTrigger")){
			logger.debug("OutlookCapacityMgmtJob ............. disabled");
			return;
		}

		logger.debug("@@@@OutlookCapacityMgmtJob started ..... "+PCHelperConstant.getODBCallFrequency());

		try {

			boolean isJobsShouldStop = PCHelperConstant.isJobsStopEnabled();
			if (isJobsShouldStop) {
				logger.debug("stopJobsEnabled in privacygateway.properties so return");
				return;
			}

			Cloud cloud = utilService.getCloud(1);

			CPBackupBatch cpBackupBatch = new CPBackupBatch();
			boolean pausedCase = false;
			String backupBatchId = "";

			CPBackupBatch existBackupBatch = this.utilService
					.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.OUTLOOK.name());

			boolean startedCaseExists = false;

			// Only a batch flagged as manual is handled; with no batch, or an automatic one, the
			// run just logs and ends.
			if (existBackupBatch != null && existBackupBatch.isManualJob()) {

				if (existBackupBatch != null) {

					logger.debug(".....inside exist....");
					cpBackupBatch = existBackupBatch;

					if (existBackupBatch != null && existBackupBatch
							.getStatus().equalsIgnoreCase("PAUSED")) {

						logger.debug(".....inside 2....");
						pausedCase = true;
						// A paused batch keeps its own id, so the save below is skipped and its
						// counters continue from where they stopped.
						backupBatchId = existBackupBatch.getId().toString();

						// wait until the paused batch is no longer paused
						startedCaseExists = true;
						do {
							Thread.sleep(TimeUnit.SECONDS.toMillis(20));

							existBackupBatch = this.utilService
									.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.OUTLOOK.name());

							logger.debug(".....inside 3...." + existBackupBatch);
							if (existBackupBatch != null && existBackupBatch
									.getStatus().equalsIgnoreCase("PAUSED")) {
								startedCaseExists = true;
								logger.debug(".....inside 4...." + existBackupBatch);
							} else {
								startedCaseExists = false;
								logger.debug(".....inside 5...." + existBackupBatch);

							}
						} while (startedCaseExists);
					}
				}

				// Here cpBackupBatch is the existing batch object from above; it is reset to
				// STARTED and saved, and the id returned by the save becomes the batch id for
				// every upload.
				if (!pausedCase) {

					cpBackupBatch.setStatus(CPBackupBatch.STATUS.STARTED.toString());
					cpBackupBatch.setProductType(Device.TYPE.OUTLOOK.name());
					backupBatchId = this.utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);

				}
				String errorCode = "";
				boolean lastRecord = false;

				List<CMBackUpImage> latestList = this.uploadService
						.getFilesForArchiving(cloud.getCloudName(), false, Device.TYPE.OUTLOOK.name());

				if (CollectionUtils.isEmpty(latestList)) {
					logger.debug("@@@@OutlookCapacityMgmtJob no files to process wait for a min ..... ");
					logger.debug("@@@@OutlookCapacityMgmtJob no files to process wait for a min end..... ");

				}

				// Null entries are stripped so no worker receives a null image. If nothing is
				// left, lastRecord is set so the loop body runs once and then ends.
				latestList.removeAll(Collections.singleton(null));
				if (CollectionUtils.isEmpty(latestList)) {
					lastRecord = true;
				}

				do {
					final String backupBatchIdFinal = backupBatchId;
					// The common ForkJoinPool reads this property only when it is first created,
					// so it affects the parallel stream only if the pool was not yet initialised
					// in this JVM.
					System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "10");

					if (CollectionUtils.isEmpty(latestList)) {
						logger.debug("...no files to process... ");
					} else {
						// forEach returns only after every image in the list has been handled, so
						// the batch read below sees all counter updates from this pass.
						latestList.parallelStream()
								.forEach(cmBackUpImage -> processBkpImage(cmBackUpImage, backupBatchIdFinal, cloud));
					}
					existBackupBatch = this.utilService
							.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.OUTLOOK.name());

					// A stop or pause code leaves the loop at once with errorCode set, skipping
					// the count check and any refetch.
					if (existBackupBatch != null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode())) {

						logger.debug(",,,,errorcode11...." + existBackupBatch.getErrorCode());
						if (existBackupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)) {

							errorCode = STOPPED_BACKUP_ERROR_CODE;
							break;
						} else if (existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {

							errorCode = PAUSED_BACKUP_ERROR_CODE;
							break;
						}
					}

					if (!StringUtils.isEmpty(errorCode)) {
						lastRecord = true;
					}
					String uploadedFiles = existBackupBatch.getUploadedFiles();

					logger.debug("....completed  file batch..." + uploadedFiles);

					try {
						if (!StringUtils.isEmpty(uploadedFiles)) {
							// uploadedFiles holds "backedUp/total". "40/40" ends the run, "12/40"
							// and "0/0" fetch another list, and the run ends when that is empty.
							// A malformed value is logged and the loop goes on.
							final String[] parts = uploadedFiles.split("/");

							int actualNoOfFiles = Integer.parseInt(parts[1]);
							int noOfFilesBackedup = Integer.parseInt(parts[0]);

							logger.debug(uploadedFiles + "....totalfiles...." + actualNoOfFiles + "..." + noOfFilesBackedup);
							if (actualNoOfFiles != 0 && noOfFilesBackedup != 0
									&& actualNoOfFiles == noOfFilesBackedup) {
								lastRecord = true;

							}
						}

					} catch (Exception e) {

						logger.trace(" Exception  :" + e);
						logger.error(" Exception  :" + e.getMessage());
					}

					// While not finished, a fresh candidate list is fetched; otherwise an empty
					// list ends the do-while.
					if (!lastRecord) {
						latestList = this.uploadService
								.getFilesForArchiving(cloud.getCloudName(), false, Device.TYPE.OUTLOOK.name());
						latestList.removeAll(Collections.singleton(null));
					} else {
						latestList = new ArrayList<CMBackUpImage>();
					}
					logger.debug(lastRecord + ",,,,errorcode...." + errorCode);
					logger.debug(CollectionUtils.isEmpty(latestList) + ".....batch size...." + latestList.size());

				} while (!CollectionUtils.isEmpty(latestList));

				logger.debug(",,,,errorcode...." + errorCode);

				// errorCode can only be one of the two constants here, since it is assigned
				// nowhere else.
				if (!StringUtils.isEmpty(errorCode) && !"0".equalsIgnoreCase(errorCode)) {
					// poll every 10 seconds while the batch stays paused, giving up after 1200 seconds
					Timer timer = new Timer();
					// Runs on the Timer's own thread with no initial delay, so executeInternal
					// returns without waiting. For the stopped code the first tick usually finds
					// no pause code and cancels.
					timer.scheduleAtFixedRate(new TimerTask() {
						int counter = 0;

						@Override
						public void run() {
							logger.debug("Message printed at " + counter + " seconds.");
							CPBackupBatch existBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(),
									Device.TYPE.OUTLOOK.name());
							if (existBackupBatch != null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode())
									&& existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {
								// still paused: the counter goes on towards the twenty-minute limit
							} else {
								timer.cancel();

							}
							counter = counter + 10;
							if (counter >= 1200) {
								timer.cancel();
							}
						}
					}, 0, 10000);

				} else {
					// The batch is re-read rather than reusing cpBackupBatch so that counters
					// written by the workers are kept when COMPLETED and the end time are saved.
					cpBackupBatch = this.utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.OUTLOOK.name());
					cpBackupBatch.setBatchEndTimestamp(System.currentTimeMillis());
					cpBackupBatch.setStatus(CPBackupBatch.STATUS.COMPLETED.toString());
					this.utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);

				}

				logger.debug(" ...completed capacity mgmt..........");

				return;
			} else {

				logger.debug("...no manual outlook job...");

			}

		} catch (Exception e) {
			e.printStackTrace();

			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		}
	}

	/**
	 * Rechecks the latest batch before each upload, so a stop, pause or full count set mid-pass
	 * makes the remaining images skip work. For example, "12/40" lets the upload run, while
	 * "40/40" skips it. An unparseable count is logged and the upload still runs. A skipped image
	 * leaves the counters alone. A failed upload still adds one file, but with size 0.
	 */
	private void processBkpImage(final CMBackUpImage cmBackUpImage, final String backupBatchId, Cloud cloud) {
		logger.debug(cmBackUpImage.getId().toString() + "&&&&&&&&&&&&&DATE&&&&&&&&&&&&"
				+ getDateInFormat(cmBackUpImage.getLastModifiedTime()));

		boolean lastRecord = false;
		CPBackupBatch existBackupBatch = this.utilService
				.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.OUTLOOK.name());

		String errorCode = "";
		if (existBackupBatch != null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode())) {

			logger.debug(",,,,errorcode11...." + existBackupBatch.getErrorCode());
			if (existBackupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)) {

				errorCode = STOPPED_BACKUP_ERROR_CODE;
				lastRecord = true;
			} else if (existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {

				errorCode = PAUSED_BACKUP_ERROR_CODE;
				lastRecord = true;
			}

		}

		String uploadedFiles = existBackupBatch.getUploadedFiles();
		try {
			if (!StringUtils.isEmpty(uploadedFiles)) {
				final String[] parts = uploadedFiles.split("/");

				int actualNoOfFiles = Integer.parseInt(parts[1]);
				int noOfFilesBackedup = Integer.parseInt(parts[0]);

				logger.debug(uploadedFiles + "....totalfiles...." + actualNoOfFiles + "..." + noOfFilesBackedup);
				if (actualNoOfFiles != 0 && noOfFilesBackedup != 0 && actualNoOfFiles == noOfFilesBackedup) {
					lastRecord = true;

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.trace(" Exception  :" + e);
			logger.error(" Exception  :" + e.getMessage());
		}
		if (!lastRecord) {
			boolean fileProcessed = processFiles(cmBackUpImage, cloud, backupBatchId);
			long size = 0L;
			if (fileProcessed) {
				size = cmBackUpImage.getSizeInBytes();
			}
			this.utilService.updateCPBackupBatch(cloud.getCloudId(), backupBatchId, 1, size);
		}

	}

	/**
	 * Synchronized on the instance, this pops the head of the static queue and refills the queue
	 * when it is empty, returning null if the refill brings nothing. An id already in
	 * filesUnderProcess is dropped and the next head is tried by recursion. Otherwise the id is
	 * marked in process, and the image is reloaded from the store, flagged busy and saved before
	 * being returned.
	 */
	private synchronized CMBackUpImage getFileForProcessing(Cloud cloud, List<String> deletedUserList) {

		if (CollectionUtils.isEmpty(fileInfoList)) {

			fileInfoList = getMessagesToProcess(cloud, deletedUserList);

			if (CollectionUtils.isEmpty(fileInfoList)) {

				return null;

			}

		}

		CMBackUpImage cmBackUpImage = fileInfoList.get(0);

		if (cmBackUpImage != null) {
			String idVal = cmBackUpImage.getId().toString();

			if (filesUnderProcess.contains(idVal)) {
				fileInfoList.remove(cmBackUpImage);

				return getFileForProcessing(cloud, deletedUserList);
			}

			fileInfoList.remove(cmBackUpImage);
			filesUnderProcess.add(idVal);

			cmBackUpImage = this.uploadService.getCMBackupImage(cloud.getCloudName(), idVal,
					cmBackUpImage.getDeviceType());


			if (cmBackUpImage != null) {

				cmBackUpImage.setBusy(true);

				this.uploadService.saveFileInfoBusy(cloud.getCloudName(), cmBackUpImage.getUserName(), cmBackUpImage);

			} else {
				fileInfoList.remove(cmBackUpImage);
				filesUnderProcess.add(idVal);

			}
		}

		logger.debug("...after list size....." + fileInfoList.size());

		return cmBackUpImage;

	}

	/**
	 * Appends the fetched candidates to the static queue and returns that same list, so callers
	 * and the queue share one object.
	 */
	private List<CMBackUpImage> getMessagesToProcess(Cloud cloud, List<String> deletedUserList) {

		List<CMBackUpImage> latestList = this.uploadService.getFilesForArchiving(cloud.getCloudName(), false,
				Device.TYPE.OUTLOOK.name());

		for (CMBackUpImage fileInfo : latestList) {

			fileInfoList.add(fileInfo);
		}

		return fileInfoList;
	}

	/**
	 * createLinks does the actual upload. On an exception the message is logged and a new
	 * FileStatusElement is returned instead, so processFiles reads that element's status.
	 */
	private FileStatusElement uploadFile(CMBackUpImage cmBackUpImage, Cloud cloud,
										 String cpBackupBatchId) {

		FileStatusElement element = new FileStatusElement();

		try {

			element = this.uploadService.createLinks(cloud, cmBackUpImage, cpBackupBatchId);
		} catch (Exception e) {

			logger.debug("" + e);
			logger.error(cmBackUpImage.getId().toString() + "#####FILE NOT UPLOADED SUCCESSFULLY .. " + e.getMessage());

		}


		return element;
	}

	/**
	 * Null or 0 gives an empty string. Any other epoch-millisecond value is formatted as
	 * "dd-MMM-yyyy HH.mm.ss" in the default time zone and locale, because the colons are replaced
	 * with dots. Formatting errors also yield an empty string.
	 */
	private static String getDateInFormat(Long deviceCreatedDate) {

		String dateStringFormat = "";

		if (deviceCreatedDate == null || deviceCreatedDate == 0L) {

			return dateStringFormat;
		}

		try {

			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

			Date dateD = new Date(deviceCreatedDate);

			dateStringFormat = df2.format(dateD).replaceAll(":", ".");

		} catch (Exception e) {
		}
		return dateStringFormat;
	}

	/**
	 * A successful upload deletes the image record; a failed one moves it through moveCPMgtImage.
	 * Afterwards the id leaves filesUnderProcess. If an exception occurs, the method returns the
	 * status read so far, which is false when the exception came before the upload status was
	 * read.
	 */
	public boolean processFiles(CMBackUpImage cmBackUpImage, Cloud cloud, String cpBackupBatchId) {

		boolean isFileUploaded = false;

		try {
			String idVal = cmBackUpImage.getId().toString();

			logger.debug("Processing " + idVal);

			FileStatusElement element = uploadFile(cmBackUpImage, cloud, cpBackupBatchId);

			isFileUploaded = element.isUploadStatus();

			if (isFileUploaded) {
				this.uploadService.deleteCPMgtImage(cloud.getCloudId(), cmBackUpImage.getId(),
						cmBackUpImage.getDeviceType());

			} else {

				this.uploadService.moveCPMgtImage(cloud.getCloudId(), cmBackUpImage,
						cmBackUpImage.getDeviceType());

			}

			logger.debug(" message status.............. " + isFileUploaded);

			if (cmBackUpImage != null && cmBackUpImage.getId() != null) {
				filesUnderProcess.remove(idVal);

			}

		} catch (Exception e) {

			logger.trace("" + e);
			logger.error("Exception inside OutlookCapacityMgmtJob Processor PooledConnectionFactory !" + e.getMessage());
		}

		return isFileUploaded;
	}

	/**
	 * Flattens every element's user names into one lower-cased list. Duplicates are kept in order.
	 */
	private List<String> getDeletedUsersFromElements(List<DeletedUsersElement> deletedUsersElements) {
		List<String> delUsers = new ArrayList<String>();
		for (DeletedUsersElement deletedUsersElement : deletedUsersElements) {
			for (DeletedUser deletedUser : deletedUsersElement.getDeletedUsers()) {
				delUsers.add(deletedUser.getUserName().toLowerCase());
			}
		}
		return delUsers;
	}

	/**
	 * The license list is searched for a case-insensitive name match, skipping null entries and
	 * stopping at the first hit. The two methods below repeat this for other license names.
	 */
	private boolean isMailArchivingEnabled(Cloud cloud) {
		boolean isMailArchivingEnabled = false;
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();

		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "Mail Archiving Enabled".equalsIgnoreCase(license.getName())) {
				isMailArchivingEnabled = true;
				break;
			}
		}

		return isMailArchivingEnabled;
	}

	private boolean isOneDriveArchivingEnabled(Cloud cloud) {
		boolean isOneDriveArchivingEnabled = false;
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();

		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "OneDrive Archiving Enabled".equalsIgnoreCase(license.getName())) {
				isOneDriveArchivingEnabled = true;
				break;
			}
		}

		return isOneDriveArchivingEnabled;
	}

	private boolean isSPArchivingEnabled(Cloud cloud) {
		boolean isSPArchivingEnabled = false;
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();

		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && "SP Archiving Enabled".equalsIgnoreCase(license.getName())) {
				isSPArchivingEnabled = true;
				break;
			}
		}

		return isSPArchivingEnabled;
	}

	/**
	 * Adds uploadedFiles and size to the batch, then re-reads it. If the backed-up count now
	 * exceeds the total, one file and the same size are subtracted again. For example, with
	 * uploadedFiles 1 on a batch at "40/40", the count goes to "41/40" and is put back to "40/40".
	 * A null size counts as 0.
	 */
	public void updateBackupBatch(CPBackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, Long size) {
		logger.debug("calling backup Batch ..." + backupBatchOdb.getNoOfFiles());

		try {
			int cloudId = cloud.getCloudId();

			if (size == null) {
				size = 0L;
			}

			this.utilService.updateCPBackupBatch(cloudId, backupBatchOdb.getId().toString(), uploadedFiles, size);

			CPBackupBatch backupBatch = this.utilService.getCPBackupBatchById(cloudId,
					backupBatchOdb.getId().toString());

			if (!StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				final String[] parts = backupBatch.getUploadedFiles().split("/");
				try {
					Integer uploadedFilesLast = Integer.parseInt(parts[0]);
					Integer totalUploaded = Integer.parseInt(parts[1]);

					logger.debug("...uploadedfiles..." + uploadedFilesLast + "/" + totalUploaded);
					if (uploadedFilesLast > totalUploaded) {
						// The correction always takes back exactly one file, whatever
						// uploadedFiles was added above.
						this.utilService.updateCPBackupBatch(cloudId, backupBatchOdb.getId().toString(), -1, -size);
						return;
					}
				} catch (Exception e) {
					logger.trace("Exception  :" + e);
					logger.error("Exception  :" + e.getMessage());
				}

			}

			logger.debug("[backupBatch][" + backupBatchOdb.getUserName() + "][" + backupBatchOdb.getDeviceUUID() + "]["
					+ backupBatchOdb.getId() + "][" + backupBatchOdb.getStatus() + "]["
					+ backupBatchOdb.getBatchStartTimestamp() + "][" + backupBatchOdb.getBatchEndTimestamp() + "]");

		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());

		}
		logger.debug("end of calling backup Batch ...");

	}

}
