/*
 * A Quartz job that archives pending OneDrive files for the cloud with id 1 and records its
 * progress in a CP backup batch record. executeInternal fetches the pending list once, then for
 * each file calls processFiles. processFiles uploads the file and then deletes or moves its
 * record, and the batch's file count and size are updated. The run stops early when the latest
 * batch carries a stopped or paused error code. A separate pooled path also exists:
 * checkThreadStatusAndStartUpload, callUploadFiles, uploadFiles and getFileForProcessing share the
 * static fileInfoList queue and the filesUnderProcess id set, so that concurrent workers never
 * claim the same file.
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
import com.pg.helper.utils.MemoryStore;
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
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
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
 * Quartz never runs two instances of this job detail at once, so executeInternal's long sleeps
 * delay the next trigger instead of overlapping it.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ODBCapacityMgmtJob extends QuartzJobBean implements Job {

	private static Logger logger = LogManager.getLogger(ODBCapacityMgmtJob.class);	

	/**
	 * Key in MemoryStore that uploadFiles reads as a Boolean; when the key is absent, the job
	 * counts as running.
	 */
	private static final String IS_JOB_RUNNING = "isJobRunning";
	/**
	 * Error codes read from the latest batch after each file; either one ends the file loop and
	 * skips marking the batch COMPLETED.
	 */
	private static final String STOPPED_BACKUP_ERROR_CODE="1207";
	private static final String PAUSED_BACKUP_ERROR_CODE="1992";

	/**
	 * Static, so every instance shares this queue. getMessagesToProcess fills it and
	 * getFileForProcessing drains it from the head. Because getMessagesToProcess returns this same
	 * list, the reassignment in getFileForProcessing keeps the synchronized wrapper.
	 */
	private static List<CMBackUpImage> fileInfoList = Collections.synchronizedList(new ArrayList<>());
	/**
	 * checkThreadStatusAndStartUpload creates these lazily, once per job instance, so later calls
	 * reuse the same timer and task.
	 */
	private TimerTask backupTimerTask = null;
	private Timer backupTimer = null;
	private UploadService uploadService;
	private UtilService utilService;
	/**
	 * Ids of images claimed by a worker. getFileForProcessing adds an id when it hands out a file;
	 * processFiles and uploadFiles remove it when done.
	 */
	private Set<String> filesUnderProcess = Collections.synchronizedSet(new HashSet<>());
	private static final String COUNT_429 = "CountOf429";	

	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}
	
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Runs one batch pass. It returns early when the trigger is disabled, when jobs are stopped,
	 * or when a manual job holds the open batch. Otherwise it reuses or creates a batch, or first
	 * waits out a paused one. It then processes the files and finally marks the batch COMPLETED or
	 * leaves a timer watching for the pause.
	 */
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		if (!PCHelperConstant .isJobEnabled("CapacityMgmtJobTrigger")) {
			logger.debug("ODBCapacityMgmtJob ............. disabled");
			return;
		} else {
			logger.debug("@@@@ODBCapacityMgmtJob started ..... " + PCHelperConstant.getODBCallFrequency());
		}
		
		try {
			boolean isJobsShouldStop = PCHelperConstant.isJobsStopEnabled();
			if (isJobsShouldStop) {
				logger.debug("stopJobsEnabled in privacygateway.properties so return");
				return;
			}
			final Cloud cloud = utilService.getCloud(1);
			// Fetched once per run; its size becomes the batch's total file count.
			List<CMBackUpImage> latestList = uploadService.getFilesForArchiving(cloud.getCloudName(), false,Device.TYPE.ONEDRIVE.name());
			long batchStartTime = System.currentTimeMillis();
			CPBackupBatch cpBackupBatch = new CPBackupBatch();
			boolean pausedCase=false;
			String backupBatchId ="";

			// An open batch flagged as manual makes this run skip all work and only log
			// completion.
			CPBackupBatch existBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(),Device.TYPE.ONEDRIVE.name());
			if (existBackupBatch != null && existBackupBatch.isManualJob()) {
				logger.debug("....manual job running so wait..");
			} else {

				if (existBackupBatch != null) {
					logger.debug(".....inside exist....");
					// The existing batch keeps its own start timestamp; the block below resets its
					// status to STARTED and its total to this run's count.
					cpBackupBatch = existBackupBatch;
				} else {
					logger.debug(".....inside 1....");
					// With no open batch, the most recent one is checked. If it is PAUSED, this
					// thread polls every 20 seconds, with no time limit, until the latest batch is
					// null or not PAUSED, and then reuses the paused batch's id.
					CPBackupBatch exisBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());
					if (exisBatch != null && exisBatch.getStatus().equalsIgnoreCase("PAUSED")) {
						logger.debug(".....inside 2....");
						pausedCase=true;
						backupBatchId=exisBatch.getId().toString();
						boolean startedCaseExists = true;						
						do {
							Thread.sleep(TimeUnit.SECONDS.toMillis(20));
							existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(),Device.TYPE.ONEDRIVE.name());
							logger.debug(".....inside 3...."+existBackupBatch);
							if (existBackupBatch != null && existBackupBatch.getStatus().equalsIgnoreCase("PAUSED")) {
								startedCaseExists = true;
								logger.debug(".....inside 4...."+existBackupBatch);
								
							} else {
								startedCaseExists = false;
								logger.debug(".....inside 5...."+existBackupBatch);
							}
						} while (startedCaseExists);
					}
					if(!pausedCase)
						cpBackupBatch.setBatchStartTimestamp(batchStartTime);
				}

				// Skipped in the paused case, so that batch is not re-saved. Otherwise the id
				// returned here is the key for every per-file update below.
				if(!pausedCase) {
					cpBackupBatch.setStatus(CPBackupBatch.STATUS.STARTED.toString());
					cpBackupBatch.setProductType(Device.TYPE.ONEDRIVE.name());
					cpBackupBatch.setTotalNoOfFiles("" + latestList.size());

					backupBatchId = utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);
				}

				// An empty list still waits one minute, then goes straight to the COMPLETED branch
				// with zero files.
				if (CollectionUtils.isEmpty(latestList)) {
					logger.debug("@@@@ODBCapacityMgmtJob no files to process wait for a min ..... ");
					Thread.sleep(TimeUnit.MINUTES.toMillis(1));
					logger.debug("@@@@ODBCapacityMgmtJob no files to process wait for a min end..... ");
				}

				latestList.removeAll(Collections.singleton(null));
				String errorCode = "";
				for (CMBackUpImage cmBackUpImage : latestList) {
					logger.debug("&&&&&&&&&&&&&DATE&&&&&&&&&&&&" + getDateInFormat(cmBackUpImage.getLastModifiedTime()));
					
					// The file count rises by one whether or not the upload worked, but the size
					// is added only on success. For sizes 10, 20 and 30 with the second failing,
					// the batch gains 3 files and 40 bytes.
					boolean fileProcessed = processFiles(cmBackUpImage, cloud, backupBatchId);

					long size = 0;
					if (fileProcessed) {
						size = cmBackUpImage.getSizeInBytes();
					}
					utilService.updateCPBackupBatch(cloud.getCloudId(), backupBatchId, 1, size);
					// A fixed minute between files, so N files take at least N minutes.
					Thread.sleep(TimeUnit.SECONDS.toMillis(60));
					// The error code is read from the latest batch, not the open one. A break
					// leaves the rest of latestList untouched in this run.
					existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(),Device.TYPE.ONEDRIVE.name());
					if(existBackupBatch!=null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode())) {
						logger.debug(",,,,errorcode11...."+existBackupBatch.getErrorCode());
						if(existBackupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)) {
							errorCode=STOPPED_BACKUP_ERROR_CODE;
							break;
						}
						else if(existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {
							errorCode=PAUSED_BACKUP_ERROR_CODE;
							break;
						}
					}

				}
				logger.debug(",,,,errorcode...." + errorCode);
				// The text "0" counts as no error. A stop or pause leaves the batch in its current
				// status instead of marking it COMPLETED.
				if (!StringUtils.isEmpty(errorCode) && !"0".equalsIgnoreCase(errorCode)) {
					  final Timer timer = new Timer();
					  // Polls every 10 seconds and cancels on the first tick that no longer sees
					  // the paused code, or once the counter reaches 1200 (twenty minutes). new
					  // Timer() starts a non-daemon thread that outlives this run.
					  timer.scheduleAtFixedRate(new TimerTask() {
							// Seconds elapsed, advanced by 10 on each tick; 1200 equals twenty
							// minutes.
							int counter=0;
						  @Override
						  public void run() {
						    // Print a message and increment the counter variable
						    logger.debug("Message printed at " + counter + " seconds.");
						    // Reads the open batch through getCPBackupBatch, unlike the file loop,
						    // which reads the latest batch.
						    CPBackupBatch existBackupBatch1 = utilService.getCPBackupBatch(cloud.getCloudId(),Device.TYPE.ONEDRIVE.name());						    
						    
						    if(existBackupBatch1!=null && StringUtils.isNotEmpty(existBackupBatch1.getErrorCode()) && existBackupBatch1.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {
						        // still paused: the counter goes on towards the twenty-minute limit
								
							}
						    else						    	
						    	timer.cancel();
						    
						    counter += 10;

						    // Once the counter reaches twenty minutes, stop the timer
						    if (counter >= 1200) {
						      timer.cancel();
						    }
						  }
						}, 0, 10*1000);
				}
				else{
					// Re-read so that the counters added by updateCPBackupBatch are kept when the
					// end time and COMPLETED are saved.
					cpBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());
					cpBackupBatch.setBatchEndTimestamp(System.currentTimeMillis());
					cpBackupBatch.setStatus(CPBackupBatch.STATUS.COMPLETED.toString());
					utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);	
				}
				
			}
			logger.debug(" ...completed capacity mgmt..........");
		} catch (Exception e) {
			// Any exception, including an interrupted sleep, ends the run here, and the batch
			// keeps whatever status was last saved.
			e.printStackTrace();
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);

		}
	}

	/**
	 * The task is submitted with an empty-string result, so pool.take yields its future once
	 * uploadFiles returns. The executor is only passed along.
	 */
	private void callUploadFiles(final Cloud cloud, final ExecutorService executor,
			final CompletionService<String> pool, final List<String> deletedUserList, String backupBatchId) {
				logger.debug("Files to backup ............... :");
			// checkThreadStatusAndStartUpload submits uploadFiles through this method each time an
			// upload task ends, so each pool slot loops for as long as the job is flagged as running.
			Runnable uploadJob = () -> {
				uploadFiles(cloud, executor, pool, deletedUserList, backupBatchId);
			};
			pool.submit(uploadJob, "");
	}
	

	/**
	 * Each pass checks the running flag, claims the next file, processes it and releases its id.
	 * It repeats while the shared queue is non-empty, then sleeps before returning so that the
	 * next task does not refill the queue at once.
	 */
	private void uploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
			List<String> deletedUserList, String backupBatchId) {
				do {
					logger.debug("....inside while loop..........");
					CMBackUpImage cmBackUpImage = null;
					try {
						// Check whether the job is running
						boolean isTomcatRunning = true;
						// A missing key leaves the flag true; a false value ends this task without
						// processing anything.
						if (MemoryStore.get(IS_JOB_RUNNING) != null) {
							isTomcatRunning = ((Boolean) MemoryStore.get(IS_JOB_RUNNING));
						}
						logger.debug("........Is tomcat job running........." + isTomcatRunning);
						if (!isTomcatRunning) {
							logger.error("..Tomcat job is going to be stopped.. so stopping upload ....");
							return;
						}

					} catch (Exception e) {
						logger.trace("" + e);
						logger.error("Exception While adding in 429 count :" + e.getMessage());
					}

					try {
						fileInfoList.removeAll(Collections.singleton(null));

						logger.debug("message list......................................."+ fileInfoList.size());
						cmBackUpImage = getFileForProcessing(cloud, deletedUserList);

						if (cmBackUpImage != null) {
							logger.debug("...assign bkpimage..."+cmBackUpImage.getId().toString());
							// Clears the busy flag on the in-memory copy only; no save follows in
							// this method.
							cmBackUpImage.setBusy(false);

								processFiles(cmBackUpImage, cloud, backupBatchId);
								logger.error(cmBackUpImage.getId()+ " %%%%%%% upload completed for file ...." + cmBackUpImage.getFileName());
						} else if (!CollectionUtils.isEmpty(fileInfoList)) {
							CMBackUpImage backUpImage = fileInfoList.get(0);

							logger.debug("...assign bkpimage null..."+backUpImage);

						}

						logger.debug("Thread ready for next File .... " + fileInfoList.size());
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("exception inside ODBCapacityMgmtJob .... " + e.getMessage());
						logger.trace("exception inside ODBCapacityMgmtJob ...." + e);
					}

					// Releases the id even when processing threw, so the file can be claimed
					// again.
					if (cmBackUpImage != null && cmBackUpImage.getId() != null) {
						filesUnderProcess.remove(cmBackUpImage.getId().toString());
					}

				} while (!CollectionUtils.isEmpty(fileInfoList));

				logger.error("no files to upload so wait and then retry>>>>");

				try {
					// A configured delay of 0 falls back to a five-second sleep.
					int timeToSleep = PCHelperConstant.getDelayInUploadInSec();
					logger.debug("Sleep for " + timeToSleep + " secs");
					logger.debug("Sleep for " + timeToSleep + " secs");
					if (timeToSleep != 0) {
						Thread.sleep(TimeUnit.SECONDS.toMillis(timeToSleep));
						logger.debug("Sleep for " + timeToSleep + " secs completed");
					} else {
						logger.debug("Sleep for 5 secs");
						Thread.sleep(TimeUnit.SECONDS.toMillis(5));
						logger.debug("Sleep for 5 secs completed");
					}
				} catch (InterruptedException e1) {
				}

			}

	/**
	 * Synchronized on this instance. It refills the queue when it is empty and pops the head. A
	 * head whose id is already claimed is dropped and the method recurses. Otherwise it claims the
	 * id, reloads a fresh copy and saves it as busy. When the reload returns null, the id stays
	 * claimed and null is returned.
	 */
	private synchronized CMBackUpImage getFileForProcessing(Cloud cloud, List<String> deletedUserList) {
		if (CollectionUtils.isEmpty(fileInfoList)) {
			fileInfoList = getMessagesToProcess(cloud, deletedUserList);
			if (CollectionUtils.isEmpty(fileInfoList)) {
				return null;
			}
		}

		// A null head skips both branches and returns null without removing it; uploadFiles strips
		// nulls beforehand.
		CMBackUpImage cmBackUpImage = fileInfoList.get(0);
		if (cmBackUpImage != null) {
			String idVal = cmBackUpImage.getId().toString();
			if (filesUnderProcess.contains(idVal)) {
				fileInfoList.remove(cmBackUpImage);
				return getFileForProcessing(cloud, deletedUserList);
			} else {
				fileInfoList.remove(cmBackUpImage);
				filesUnderProcess.add(idVal);

				cmBackUpImage = uploadService.getCMBackupImage(cloud.getCloudName(), idVal,cmBackUpImage.getDeviceType());
				if (cmBackUpImage != null) {
					cmBackUpImage.setBusy(true);
					uploadService.saveFileInfoBusy(cloud.getCloudName(), cmBackUpImage.getUserName(), cmBackUpImage);
				} else {
					fileInfoList.remove(cmBackUpImage);
					filesUnderProcess.add(idVal);
				}

			}
		}
		logger.debug("...after list size....."+fileInfoList.size());
		return cmBackUpImage;
	}

	/**
	 * Appends to the shared queue and returns that same list. It is only called when the queue is
	 * empty, so entries are not doubled.
	 */
	private List<CMBackUpImage> getMessagesToProcess(Cloud cloud, List<String> deletedUserList) {

		List<CMBackUpImage> latestList = uploadService.getFilesForArchiving(cloud.getCloudName(), false,Device.TYPE.ONEDRIVE.name());

		for (CMBackUpImage fileInfo : latestList) {
			fileInfoList.add(fileInfo);
		}
		return fileInfoList;
	}

	/**
	 * Every second after a one-second delay, the timer blocks on pool.take until some upload task
	 * finishes, then submits one replacement. The number of running upload tasks therefore stays
	 * at whatever was first submitted.
	 */
	public void checkThreadStatusAndStartUpload(final Cloud cloud, final ExecutorService executor,
			final CompletionService<String> pool, final List<String> deletedUserList, final String backupBatchId) {
		if (backupTimer == null) {
			backupTimer = new Timer();
		}

		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {

				@Override
				public void run() {
					try {
						logger.debug("Check the task is completed>>>>>>>>");
						// take returns only completed futures, so isDone is true whenever take
						// returns normally.
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							callUploadFiles(cloud, executor, pool, deletedUserList, backupBatchId);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace("" + e);
					}
				}

			};
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}
	}

	/**
	 * On an exception it returns the fresh FileStatusElement built above, so processFiles reads
	 * that object's default upload status.
	 */
	private FileStatusElement uploadFile(CMBackUpImage cmBackUpImage, Cloud cloud, String backupBatchId) {
		FileStatusElement element = new FileStatusElement();
		try {
			element = uploadService.createLinks(cloud, cmBackUpImage, backupBatchId);
		} catch (Exception e) {
			logger.debug("" + e);
			logger.error(cmBackUpImage.getId().toString() + "#####FILE NOT UPLOADED SUCCESSFULLY .. " + e.getMessage());

		}
		return element;
	}

	/**
	 * Null or 0 gives an empty string; any other value is formatted in the default time zone as
	 * dd-MMM-yyyy HH.mm.ss, with colons replaced by dots.
	 */
	private static String getDateInFormat(Long deviceCreatedDate) {
		String dateStringFormat = "";
		if (deviceCreatedDate != null && deviceCreatedDate != 0) {
			try {
				SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
				Date dateD = new Date(deviceCreatedDate);
				dateStringFormat = df2.format(dateD).replaceAll(":", ".");
			} catch (Exception e) {
			}

		}
		return dateStringFormat;
	}

	/**
	 * A successful upload deletes the image record; a failed one moves it. The id is released only
	 * when no exception occurs. An exception after a successful upload still returns true.
	 */
	public boolean processFiles(CMBackUpImage cmBackUpImage, Cloud cloud, String backupBatchId) {
		boolean isFileUploaded = false;
		try {

			String idVal = cmBackUpImage.getId().toString();

			// Get the file to process now.
			logger.debug("Processing " + idVal);

			FileStatusElement element = uploadFile(cmBackUpImage, cloud, backupBatchId);
			isFileUploaded = element.isUploadStatus();
			if (isFileUploaded) {
				uploadService.deleteCPMgtImage(cloud.getCloudId(), cmBackUpImage.getId(), cmBackUpImage.getDeviceType());
			} else {
				uploadService.moveCPMgtImage(cloud.getCloudId(), cmBackUpImage, cmBackUpImage.getDeviceType());
			}
			logger.debug(" message status.............. " + isFileUploaded);

			if (cmBackUpImage != null && cmBackUpImage.getId() != null) {
				filesUnderProcess.remove(idVal);
			}
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception inside ODBCapacityMgmtJob Processor PooledConnectionFactory !" + e.getMessage());
		}
		return isFileUploaded;
	}

	/**
	 * Flattens every element's users into one list of lower-cased user names, keeping duplicates.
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
	 * True as soon as any non-null detail is named "Mail Archiving Enabled", ignoring case. The
	 * two checks below work the same way for their own names.
	 */
	private boolean isMailArchivingEnabled(Cloud cloud) {
		boolean isMailArchivingEnabled = false;
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null) {
				if ("Mail Archiving Enabled".equalsIgnoreCase(license.getName())) {
					isMailArchivingEnabled = true;
					break;
				}
			}
		}
		return isMailArchivingEnabled;
	}

	private boolean isOneDriveArchivingEnabled(Cloud cloud) {
		boolean isOneDriveArchivingEnabled = false;
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null) {
				if ("OneDrive Archiving Enabled".equalsIgnoreCase(license.getName())) {
					isOneDriveArchivingEnabled = true;
					break;
				}
			}
		}
		return isOneDriveArchivingEnabled;
	}

	private boolean isSPArchivingEnabled(Cloud cloud) {
		boolean isSPArchivingEnabled = false;
		List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null) {
				if ("SP Archiving Enabled".equalsIgnoreCase(license.getName())) {
					isSPArchivingEnabled = true;
					break;
				}
			}
		}
		return isSPArchivingEnabled;
	}

	/**
	 * Adds uploadedFiles and size to the batch, then re-reads it. The uploadedFiles string is
	 * parsed as "done/total". When done exceeds total, the add is undone, and the undo always
	 * subtracts exactly one file, whatever uploadedFiles was. For example, "11/10" after adding 1
	 * file and 500 bytes triggers a call with -1 and -500.
	 */
	public void updateBackupBatch(CPBackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles,
			Long size) {
		logger.debug("calling backup Batch ..." + backupBatchOdb.getNoOfFiles());
		try {
			int cloudId = cloud.getCloudId();
			// A null size counts as zero, so the undo below can negate it.
			if (size == null) {
				size = 0L;
			}
			utilService.updateCPBackupBatch(cloudId, backupBatchOdb.getId().toString(), uploadedFiles, size);
			CPBackupBatch backupBatch = utilService.getCPBackupBatchById(cloudId, backupBatchOdb.getId().toString());
			
			if(!StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				String[] parts=backupBatch.getUploadedFiles().split("/");
				// A missing part after the slash, or a non-numeric part, is only logged, and no
				// undo happens.
				try {
					Integer uploadedFilesLast=Integer.parseInt(parts[0]);
					Integer totalUploaded=Integer.parseInt(parts[1]);
					logger.debug("...uploadedfiles..."+uploadedFilesLast+"/"+totalUploaded);
					if(uploadedFilesLast>totalUploaded) {
						utilService.updateCPBackupBatch(cloudId, backupBatchOdb.getId().toString(), -1, -size);						
						return;
					}
				} catch (Exception e) {
					logger.trace("Exception  :" + e);
					logger.error("Exception  :" + e.getMessage());
				}
				
			}

			logger.debug("[backupBatch][" + backupBatchOdb.getUserName() + "][" + backupBatchOdb.getDeviceUUID()
					+ "][" + backupBatchOdb.getId() + "][" + backupBatchOdb.getStatus() + "]["
					+ backupBatchOdb.getBatchStartTimestamp() + "][" + backupBatchOdb.getBatchEndTimestamp() + "]");

		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling backup Batch ...");
	}

}
