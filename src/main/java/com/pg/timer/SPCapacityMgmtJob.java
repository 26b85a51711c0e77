/*
 * Runs as a Quartz job that sends SharePoint files queued for archiving through an upload step and
 * records progress in a backup batch record. executeInternal is the scheduled entry point: it
 * reuses or creates the batch, waits out a paused batch, processes the files one by one through
 * processFiles, and marks the batch completed unless a stop or pause code appears. processFiles
 * uploads one file through uploadFile, then deletes or moves its management record depending on
 * the result. A second, pool-based path (checkThreadStatusAndStartUpload, callUploadFiles,
 * uploadFiles, getFileForProcessing) takes files from the static shared queue fileInfoList and
 * uses filesUnderProcess so that a claimed file is not handed out twice. updateBackupBatch adjusts
 * batch counters and reverses an increment that would push the done count past the total.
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
 * Quartz runs no two executions of this job's definition at the same time, and it saves any job
 * data map changes after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SPCapacityMgmtJob extends QuartzJobBean implements Job {

	private static Logger logger = LogManager.getLogger(SPCapacityMgmtJob.class);
	
	/**
	 * Key read from MemoryStore by uploadFiles; a stored false there makes each upload pass return
	 * early.
	 */
	private static final String IS_JOB_RUNNING = "isJobRunning";
	
    /**
     * Compared with the error code on the latest SharePoint batch after each file; on a match the
     * loop in executeInternal stops and the batch is not marked completed.
     */
    private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
    
    /**
     * Checked the same way as the stopped code, but a match also starts the ten-second polling
     * timer at the end of executeInternal.
     */
    private static final String PAUSED_BACKUP_ERROR_CODE = "1992";
	
	/**
	 * Static, so one queue is shared by every instance and every upload pass; getFileForProcessing
	 * refills it when it is empty and hands out its head entry.
	 */
	private static List<CMBackUpImage> fileInfoList = Collections.synchronizedList(new ArrayList<>());
	
	/**
	 * Created at most once per instance by checkThreadStatusAndStartUpload, so repeat calls do not
	 * add a second poller.
	 */
	private TimerTask backupTimerTask = null;
	
	private Timer backupTimer = null;
	
	private UploadService uploadService;

	private UtilService utilService;

	/**
	 * Ids of files handed out by getFileForProcessing and not yet finished; processFiles and
	 * uploadFiles remove them, and while an id is present getFileForProcessing skips that entry.
	 */
	private Set<String> filesUnderProcess = Collections.synchronizedSet(new HashSet<>());

	private static final String COUNT_429 = "CountOf429";

	/**
	 * QuartzJobBean fills bean properties from the job data map and scheduler context before
	 * calling executeInternal, and these setters are how the services get set.
	 */
	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(final JobExecutionContext arg0) throws JobExecutionException {
		// Checked on every firing, so turning the trigger flag off takes effect at the next run
		// without any rescheduling.
		if (!PCHelperConstant.isJobEnabled("CapacityMgmtJobTrigger")) {
			logger.debug("CapacityMgmtJob ............. disabled");
			return;
		}
		logger.debug("@@@@CapacityMgmtJob started ..... " + PCHelperConstant.getODBCallFrequency());
		try {
			boolean isJobsShouldStop = PCHelperConstant.isJobsStopEnabled();
			if (isJobsShouldStop) {
				logger.debug("stopJobsEnabled in privacygateway.properties so return");
				return;
			}
			
			// Only cloud 1 is handled; its name and id key every service call below.
			Cloud cloud = utilService.getCloud(1);

			// The file list is fetched before any waiting on a paused batch, so a long pause does
			// not refresh it.
			List<CMBackUpImage> latestList = uploadService.getFilesForArchiving(cloud.getCloudName(), false, Device.TYPE.SHAREPOINT.name());

			long batchStartTime = System.currentTimeMillis();
			CPBackupBatch cpBackupBatch = new CPBackupBatch();

			boolean pausedCase = false;
			 String backupBatchId = "";

			// If this batch carries the manual flag, the run only logs; otherwise a batch found
			// here is reused and keeps its original start time.
			CPBackupBatch existBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.SHAREPOINT.name());

			if (existBackupBatch != null && existBackupBatch.isManualJob()) {
				logger.debug("....manual job running so wait..");

			} else {
				if (existBackupBatch != null) {
					logger.debug(".....inside exist....");
					cpBackupBatch = existBackupBatch;
				} else {
					logger.debug(".....inside 1....");

					// With no current batch, the most recent one decides: if it is PAUSED, this
					// run adopts its id and polls every 20 seconds until it is not, then processes
					// into that same batch without saving a new one.
					CPBackupBatch exisBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.SHAREPOINT.name());

					if (exisBatch != null && exisBatch.getStatus().equalsIgnoreCase("PAUSED")) {
						logger.debug(".....inside 2....");
						pausedCase = true;

						backupBatchId = exisBatch.getId().toString();
						boolean startedCaseExists = true;

						// Wait until the latest batch is no longer paused
						do {
							Thread.sleep(TimeUnit.SECONDS.toMillis(20));

							existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.SHAREPOINT.name());

							logger.debug(".....inside 3...." + existBackupBatch);

							if (existBackupBatch != null && existBackupBatch.getStatus().equalsIgnoreCase("PAUSED")) {
								startedCaseExists = true;
								logger.debug(".....inside 4...." + existBackupBatch);
							} else {
								startedCaseExists = false;
								logger.debug(".....inside 5...." + existBackupBatch);
							}
						} while (startedCaseExists);

					}
					if (!pausedCase) {
						cpBackupBatch.setBatchStartTimestamp(batchStartTime);
					}
				}

				// For a fresh or reused batch, status STARTED and the total taken from latestList
				// are saved, and the returned id is what every later update targets; for example,
				// 25 queued files give a total of "25".
				if (!pausedCase) {
					cpBackupBatch.setStatus(CPBackupBatch.STATUS.STARTED.toString());
					cpBackupBatch.setProductType(Device.TYPE.SHAREPOINT.name());
					cpBackupBatch.setTotalNoOfFiles("" + latestList.size());

					backupBatchId = utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);
				}

				// With nothing to do, the run holds for a minute before going on, so an empty
				// firing still occupies the job for that minute.
				if (CollectionUtils.isEmpty(latestList)) {
					logger.debug("@@@@CapacityMgmtJob no files to process wait for a min ..... ");
					Thread.sleep(TimeUnit.MINUTES.toMillis(1));
					logger.debug("@@@@CapacityMgmtJob no files to process wait for a min end..... ");
				}
				// Null entries are dropped so that processFiles never receives a null image.
				latestList.removeAll(Collections.singleton(null));
				String errorCode = "";
				for (CMBackUpImage cmBackUpImage: latestList){
					
					logger.debug("&&&&&&&&&&&&&DATE&&&&&&&&&&&&" + getDateInFormat(cmBackUpImage.getLastModifiedTime()));

					// Every file counts as one processed file in the batch, but its bytes are
					// added only when the upload succeeded; a failed 2048-byte file adds 1 and 0.
					boolean fileProcessed= processFiles(cmBackUpImage, cloud, backupBatchId);
					long size = 0;
					if(fileProcessed) {
						size = cmBackUpImage.getSizeInBytes();
					}
					utilService.updateCPBackupBatch(cloud.getCloudId(), backupBatchId,1,size);
					
					// The 60-second pause after each file also sets how soon a stop or pause
					// written to the latest batch is seen; 10 files take at least ten minutes.
					Thread.sleep(TimeUnit.SECONDS.toMillis(60));
					
					existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.SHAREPOINT.name());
					if(existBackupBatch != null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode())) {
						logger.debug(",,,,errorcode11...."+existBackupBatch.getErrorCode());
						if(existBackupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)) {
							errorCode = STOPPED_BACKUP_ERROR_CODE;
							break;
						}else if(existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {
							errorCode = PAUSED_BACKUP_ERROR_CODE;
							break;
						}
					}
				}
				logger.debug(",,,,errorcode...."+errorCode);
				// An empty code means the loop ran to the end; the batch is read again so the
				// counts written during the loop are kept when it is stamped COMPLETED.
				if(StringUtils.isEmpty(errorCode) || "0".equalsIgnoreCase(errorCode)) {
					cpBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.SHAREPOINT.name());
					cpBackupBatch.setBatchEndTimestamp(System.currentTimeMillis());
					cpBackupBatch.setStatus(CPBackupBatch.STATUS.COMPLETED.toString());
					utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);
				}else {
	                // The timer runs on its own thread, so executeInternal returns without waiting
	                // for it. Each tick adds 10 to counter. While the batch stays paused, polling
	                // goes on until counter reaches 1200 (twenty minutes). Any other state cancels
	                // the timer.
	                final Timer timer = new Timer();
	                // Poll the batch every 10 seconds until it is no longer paused
				   timer.scheduleAtFixedRate(new TimerTask() {

	                    // Being a field of the anonymous task, it keeps its value between ticks;
	                    // 120 ticks of 10 seconds bring it to 1200.
	                    int counter = 0;

	                    @Override
	                    public void run() {

	                        logger.debug("Message printed at " + counter + " seconds.");

	                        CPBackupBatch existBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.SHAREPOINT.name());

	                        if (existBackupBatch != null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode()) && existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {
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
			}

			}
			logger.debug(" ...completed capacity mgmt..........");
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		}
	}

	/**
	 * Wraps one uploadFiles pass as a pool task whose result is an empty string, so
	 * checkThreadStatusAndStartUpload can wait for it to complete.
	 */
	private void callUploadFiles(final Cloud cloud, final ExecutorService executor,
			final CompletionService<String> pool, List<String> deletedUserList, String cpBackupBatchId) {
		logger.debug("Files to backup ............... :");

		Runnable uploadJob = () -> uploadFiles(cloud, executor, pool, deletedUserList, cpBackupBatchId);
		pool.submit(uploadJob, "");
	}


	private void uploadFiles(final Cloud cloud, final ExecutorService executor,
			final CompletionService<String> pool, List<String> deletedUserList, String cpBackupBatchId) {
        
		// Keeps taking files until the shared list is empty. A false IS_JOB_RUNNING flag in
		// MemoryStore ends the task at once.
		do {
			logger.debug("....inside while loop..........");
			CMBackUpImage cmBackUpImage = null;
			try {
				boolean isTomcatRunning = true;
				// A missing flag counts as running; only an explicit false stops the pass.
				if(MemoryStore.get(IS_JOB_RUNNING)!=null) {
					isTomcatRunning = (boolean) MemoryStore.get(IS_JOB_RUNNING);
				}
				logger.debug("........Is tomcat job running........."+isTomcatRunning);
				if(!isTomcatRunning) {
					logger.error("..Tomcat job is going to be stopped.. so stopping upload ....");
					return;
				}
				
			} catch (Exception e) {
				logger.trace("" + e);
				logger.error("Exception While adding in 429 count :" + e.getMessage());
			}
			try {
				
				// Nulls are cleared first because getFileForProcessing returns null for a null
				// head entry without removing it.
				fileInfoList.removeAll(Collections.singleton(null));
				logger.debug("message list......................................." + fileInfoList.size());
				cmBackUpImage = getFileForProcessing(cloud, deletedUserList);
				if( cmBackUpImage != null ) {
					logger.debug("...assign bkpimage..." + cmBackUpImage.getId().toString());
					// Only the in-memory copy is cleared here; the busy flag that
					// getFileForProcessing saved stays as stored.
					cmBackUpImage.setBusy(false);
					processFiles(cmBackUpImage, cloud, cpBackupBatchId);
					logger.error(cmBackUpImage.getId() + " %%%%%%% upload completed for file ...." + cmBackUpImage.getFileName());
				} else if(!CollectionUtils.isEmpty(fileInfoList)) {
					CMBackUpImage backUpImage = fileInfoList.get(0);
					logger.debug("...assign bkpimage null..." + backUpImage);
				}
				logger.debug("Thread ready for next File .... " + fileInfoList.size());

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("exception inside CapacityMgmtJob .... " + e.getMessage());
				logger.trace("exception inside CapacityMgmtJob ...." + e);
			}
			// The claim is dropped even when processing threw, so the file can be handed out again
			// later; an id whose record could not be reloaded stays claimed, because the image is
			// null in that case.
			if(cmBackUpImage != null && cmBackUpImage.getId() != null) {
				filesUnderProcess.remove(cmBackUpImage.getId().toString());
			}
		} while (!CollectionUtils.isEmpty(fileInfoList));
		logger.error("no files to upload so wait and then retry>>>>");
		try {
			// A configured delay of 0 falls back to 5 seconds, so a drained queue never makes a
			// pass end at once.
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
		} catch (InterruptedException ignore) {
		}
		// The task ends here; checkThreadStatusAndStartUpload submits the next pass as a new pool
		// task.
	}

	/**
	 * Synchronized on the instance so that two upload passes of this job never take the same head
	 * entry. Entries already claimed are removed and the method recurses to the next one; with
	 * heads A (claimed) then B, it returns B. The chosen id is claimed before the record is
	 * reloaded, and the reloaded record is marked busy and saved.
	 */
	private synchronized CMBackUpImage getFileForProcessing(Cloud cloud, List<String> deletedUserList) {

		if (CollectionUtils.isEmpty(fileInfoList)) {
			fileInfoList = getMessagesToProcess(cloud, deletedUserList);
			if(CollectionUtils.isEmpty(fileInfoList)) {
				return null;
			}
		}
		CMBackUpImage cmBackUpImage = fileInfoList.get(0);
		if(cmBackUpImage != null) {
			String idVal = cmBackUpImage.getId().toString();
			if(filesUnderProcess.contains(idVal)) {
				fileInfoList.remove(cmBackUpImage);
				return getFileForProcessing(cloud, deletedUserList);
			}
			fileInfoList.remove(cmBackUpImage);
			filesUnderProcess.add(idVal);
			
			// The queued entry is replaced by a fresh copy loaded by id, so processing sees the
			// stored state rather than the listed one.
			cmBackUpImage = uploadService.getCMBackupImage(cloud.getCloudName(), idVal, cmBackUpImage.getDeviceType());
			if (cmBackUpImage != null) {
				cmBackUpImage.setBusy(true);
				uploadService.saveFileInfoBusy(cloud.getCloudName(), cmBackUpImage.getUserName(), cmBackUpImage);
			}else {
				fileInfoList.remove(cmBackUpImage);
				filesUnderProcess.add(idVal);
			}
		}
		logger.debug("...after list size....." + fileInfoList.size());
		return cmBackUpImage;
	}

	/**
	 * Appends the current archiving list to the shared queue and returns that same list, so the
	 * assignment in getFileForProcessing leaves the same object in place.
	 */
	private List<CMBackUpImage> getMessagesToProcess(Cloud cloud, List<String> deletedUserList) {
		List<CMBackUpImage> latestList =uploadService.getFilesForArchiving(cloud.getCloudName(), false,Device.TYPE.SHAREPOINT.name());
		for(CMBackUpImage fileInfo : latestList) {
			fileInfoList.add(fileInfo);
		}
		return fileInfoList;
	}
	
	/**
	 * Public entry for the pool-based path. Every second, after a one-second delay, the timer
	 * thread blocks on pool.take() until some pool task finishes, then submits one new uploadFiles
	 * pass, so each completed pool task is followed by exactly one new pass.
	 */
	public void checkThreadStatusAndStartUpload(final Cloud cloud, final ExecutorService executor,
			final CompletionService<String> pool, List<String> deletedUserList, String backupBatchId) {
		if (backupTimer == null) {
			backupTimer = new Timer();
		}
		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.debug("Check the task is completed>>>>>>>>");
						// take() returns only completed futures, so the isDone check passes
						// whenever it returns.
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							callUploadFiles(cloud, executor, pool, deletedUserList, backupBatchId);
						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace(""+e);
					}

				}
			};
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}
	}
	
	/**
	 * If createLinks throws, the freshly built element is returned, so the caller reads that
	 * element's default upload status.
	 */
	private FileStatusElement uploadFile(CMBackUpImage cmBackUpImage, Cloud cloud, String cpBackupBatchId) {
		FileStatusElement element = new FileStatusElement();
		try {
			element = uploadService.createLinks(cloud, cmBackUpImage, cpBackupBatchId);
		} catch (Exception e) {
			logger.debug(""+e);
			logger.error(cmBackUpImage.getId().toString() + "#####FILE NOT UPLOADED SUCCESSFULLY .. " + e.getMessage());
		}
		return element;
	}
	
	/**
	 * Turns epoch milliseconds into dd-MMM-yyyy HH.mm.ss in the default time zone and locale, with
	 * colons replaced by dots; null, zero or a formatting failure gives an empty string.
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
		} else {
			dateStringFormat = "";
		}

		return dateStringFormat;

	}

	/**
	 * Uploads one file, then deletes its management record on success or moves it on failure, and
	 * releases its claim in filesUnderProcess. An exception thrown after the upload result is read
	 * leaves the returned flag equal to that result; an earlier one yields false.
	 */
	public boolean processFiles(final CMBackUpImage cmBackUpImage, final Cloud cloud, String cpBackupBatchId) {
		boolean isFileUploaded = false;
		try {
			String idVal = cmBackUpImage.getId().toString();
			logger.debug("Processing " + idVal);
			FileStatusElement element = uploadFile(cmBackUpImage, cloud, cpBackupBatchId);
			isFileUploaded = element.isUploadStatus();

			if (isFileUploaded) {
				uploadService.deleteCPMgtImage(cloud.getCloudId(), cmBackUpImage.getId(), cmBackUpImage.getDeviceType());
			} else {
				uploadService.moveCPMgtImage(cloud.getCloudId(), cmBackUpImage, cmBackUpImage.getDeviceType());
			}

			logger.debug(" message status.............. " + isFileUploaded);
			if(cmBackUpImage != null && cmBackUpImage.getId() != null) {
				filesUnderProcess.remove(idVal);
			}

		} catch (Exception e) {
			logger.trace(""+e);
			logger.error("Exception inside CapacityMgmtJob Processor PooledConnectionFactory !" + e.getMessage());
		}
		return isFileUploaded;

	}

	/**
	 * Flattens every element's deleted users into one list of lower-cased user names, keeping
	 * duplicates.
	 */
	private List<String> getDeletedUsersFromElements(List<DeletedUsersElement> deletedUsersElements) {
		List<String> delUsers = new ArrayList<>();
		for (DeletedUsersElement deletedUsersElement : deletedUsersElements) {
			for (DeletedUser deletedUser : deletedUsersElement.getDeletedUsers()) {
				delUsers.add(deletedUser.getUserName().toLowerCase());
			}
		}
		return delUsers;
	}

	/**
	 * True only when a detail named "Mail Archiving Enabled" exists, matched case-insensitively;
	 * the detail's value is not read and null entries are skipped.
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
	
	/**
	 * Same presence test as the mail check, for a detail named "OneDrive Archiving Enabled".
	 */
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
	
	/**
	 * Same presence test again, for a detail named "SP Archiving Enabled".
	 */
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
	 * Adds uploadedFiles and size to the batch, then reads it back; its uploadedFiles value holds
	 * "done/total". If done now exceeds total, the update is repeated with -1 and -size and the
	 * method returns, always subtracting one file whatever uploadedFiles was. For example, "11/10"
	 * after adding a 500-byte file triggers a -1, -500 correction.
	 */
	public void updateBackupBatch(final CPBackupBatch backupBatchOdb, final Cloud cloud, final int uploadedFiles, Long size) {
		logger.debug("calling backup Batch ..." + backupBatchOdb.getNoOfFiles());
		try {
			int cloudId = cloud.getCloudId();
			// A null size counts as zero, so both the increment and any reversal stay numeric.
			if(size==null){
				size=0l;
			}
			utilService.updateCPBackupBatch(cloudId, backupBatchOdb.getId().toString(),uploadedFiles,size);
			CPBackupBatch backupBatch = utilService.getCPBackupBatchById(cloudId, backupBatchOdb.getId().toString());
			if(!StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				String[] parts = backupBatch.getUploadedFiles().split("/");
				// A value without a slash, or with parts that are not numbers, lands in this
				// catch, and the method goes on to the log line without reversing anything.
				try {
					Integer uploadedFilesLast = Integer.parseInt(parts[0]);
					Integer totalUploaded = Integer.parseInt(parts[1]);
					logger.debug("...uploadedfiles..."+uploadedFilesLast+"/"+totalUploaded);
					if(uploadedFilesLast>totalUploaded) {
						utilService.updateCPBackupBatch(cloudId, backupBatchOdb.getId().toString(),-1,-size);
						return;
					}
				} catch (Exception e) {
					logger.trace("Exception  :" + e);
					logger.error("Exception  :"+e.getMessage());
					
				}
			}
			logger.debug("[backupBatch][" + backupBatchOdb.getUserName()
					+ "][" + backupBatchOdb.getDeviceUUID() + "][" + backupBatchOdb.getId() +
					"][" + backupBatchOdb.getStatus() + "][" + backupBatchOdb.getBatchStartTimestamp() +
					"][" + backupBatchOdb.getBatchEndTimestamp() + "]");
		} catch (Exception e) {
			logger.trace("Error failed to save backupBatch ..." + e);
			logger.error("Error failed to save backupBatch ..." + e.getMessage());
		}
		logger.debug("end of calling backup Batch ...");
	}
}
