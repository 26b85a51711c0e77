/*
 * A Quartz job that archives SharePoint files for a batch record that is flagged as manual.
 * executeInternal fetches the pending images, runs each one through processFiles, adds to the
 * batch counters, and checks the latest batch's error code after every file so that a stop or
 * pause code ends the loop. A paused batch is first polled until it resumes, and a run that
 * finishes without an error code marks the batch COMPLETED. A second, pool-driven path exists:
 * checkThreadStatusAndStartUpload resubmits uploadFiles tasks, and these draw images from the
 * static fileInfoList through the synchronized getFileForProcessing. Both paths use
 * filesUnderProcess so that one image is not handled twice at once.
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
 * Quartz will not start another run of this job detail while one is still active. This matters
 * because a single run can block for many minutes in its sleeps.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SPCapacityManualMgmtJob extends QuartzJobBean implements Job {
	private static Logger logger = LogManager.getLogger(SPCapacityManualMgmtJob.class);	
	private static final String IS_JOB_RUNNING = "isJobRunning";
	private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
	private static final String PAUSED_BACKUP_ERROR_CODE = "1992";	
	/**
	 * Static, so every instance of the job shares it. getMessagesToProcess appends to this same
	 * list and returns it, so the reassignment in getFileForProcessing keeps the same object.
	 */
	private static List<CMBackUpImage> fileInfoList = Collections.synchronizedList(new ArrayList<>());	
	/**
	 * This task and backupTimer are created lazily, once, by checkThreadStatusAndStartUpload.
	 * Later calls reuse them.
	 */
	private TimerTask backupTimerTask = null;
	private Timer backupTimer = null;
	private UploadService uploadService;
	private UtilService utilService;
	/**
	 * Holds the ids of images that have been taken for processing. getFileForProcessing adds them,
	 * and processFiles and uploadFiles remove them, so a second copy of an id further down
	 * fileInfoList is skipped.
	 */
	private Set<String> filesUnderProcess = Collections.synchronizedSet(new HashSet<>()) ;
	private static final String COUNT_429 = "CountOf429";

	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		// The job switch is looked up under "CapacityMgmtJobTrigger". When it is off, the run ends
		// before any store access.
		if (!PCHelperConstant.isJobEnabled("CapacityMgmtJobTrigger")) {
			logger.debug("SPCapacityManualMgmtJob ............. disabled");
			return;
		}
			
		logger.debug("@@@@SPCapacityManualMgmtJob started ..... " + PCHelperConstant.getODBCallFrequency());

		try {
			// Get tomcat stop enabled value.
			boolean isJobsShouldStop = PCHelperConstant.isJobsStopEnabled();
			if (isJobsShouldStop) {
				logger.debug("stopJobsEnabled in privacygateway.properties so return");
				return;
			}

			Cloud cloud = utilService.getCloud(1);

			// Fetched once, before the batch check. Its size becomes the batch total, and the loop
			// below walks this snapshot, not a fresh query.
			List<CMBackUpImage> latestList = uploadService.getFilesForArchiving(cloud.getCloudName(), false,
					Device.TYPE.SHAREPOINT.name());
			long totalFileCount = System.currentTimeMillis();
			
			CPBackupBatch cpBackupBatch = new CPBackupBatch();			
					
			boolean pausedCase = false;
			String backupBatchId = "";
			CPBackupBatch existBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(),	Device.TYPE.SHAREPOINT.name());			
			// The run only proceeds when the current batch for cloud 1 and type SHAREPOINT is
			// flagged manual. Otherwise it just logs at the end.
			if (existBackupBatch != null && existBackupBatch.isManualJob()) {
				if (existBackupBatch != null) {					
					logger.debug(".....inside exist....");
					cpBackupBatch = existBackupBatch;
					// A paused batch keeps its own id. The loop re-reads the latest batch every 20
					// seconds and leaves only once that batch is null or its status is no longer
					// PAUSED. The wait has no upper bound.
					if (existBackupBatch != null && existBackupBatch.getStatus().equalsIgnoreCase("PAUSED")) {
						logger.debug(".....inside 2....");
						pausedCase = true;
						backupBatchId = existBackupBatch.getId().toString();
						boolean startedCaseExists = true;
						do {
						Thread.sleep(TimeUnit.SECONDS.toMillis(20));
						existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(),
								Device.TYPE.SHAREPOINT.name());	
						logger.debug(".....inside 3...." + existBackupBatch);
						if (existBackupBatch != null && existBackupBatch.getStatus().equalsIgnoreCase("PAUSED")) {
							startedCaseExists = true;
							logger.debug(".....inside 4...." + existBackupBatch);
						} else {
							startedCaseExists = false;	
							logger.debug(".....inside 5...." + existBackupBatch);									
						}
						} while(startedCaseExists);
					} 
				}
				
				// Outside the paused case, the existing manual batch is reset to STARTED with the
				// new file total and saved. The id that saveCPBackupBatch returns is the one all
				// counter updates use.
				if (!pausedCase)
				{
				cpBackupBatch.setStatus(CPBackupBatch.STATUS.STARTED.toString());	
				cpBackupBatch.setProductType(Device.TYPE.SHAREPOINT.name());
				cpBackupBatch.setTotalNoOfFiles("" + latestList.size());
				backupBatchId = utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);
				}

				// An empty list only adds a one-minute wait. The loop then does nothing, errorCode
				// stays empty, and the batch is marked COMPLETED below.
				if (CollectionUtils.isEmpty(latestList)) {
					logger.debug("@@@@SPCapacityManualMgmtJob no files to process wait for a min ..... ");
					Thread.sleep(TimeUnit.MINUTES.toMillis(1));
					logger.debug("@@@@SPCapacityManualMgmtJob no files to process wait for a min end..... ");
				}

				// Null entries are stripped so that the loop and processFiles never dereference
				// them.
				latestList.removeAll(Collections.singleton(null));
				String errorCode = "";
				
				for (CMBackUpImage cmBackUpImage : latestList) {
						logger.debug("&&&&&&&&&&&&&DATE&&&&&&&&&&&&" + getDateInFormat(Long.valueOf(cmBackUpImage.getLastModifiedTime())));									
						// The file count goes up by one whether or not the upload succeeds, but
						// the size is added only on success. For example, files of 10, 20 and 30
						// bytes where the second fails give 3 files and 40 bytes.
						boolean fileProcessed = processFiles(cmBackUpImage, cloud, backupBatchId);						
						long size = 0;
						if (fileProcessed) {
							size = cmBackUpImage.getSizeInBytes();
						}
						utilService.updateCPBackupBatch(cloud.getCloudId(), backupBatchId, 1, size);							
						
						// After a 5-second pause the latest batch is read again. Only 1207 (stop)
						// or 1992 (pause) breaks the loop, and any other non-empty code lets it
						// continue.
						Thread.sleep(TimeUnit.SECONDS.toMillis(5));						
						existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.SHAREPOINT.name());			
						if (existBackupBatch != null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode())){
						logger.debug(",,,,errorcode11...." + existBackupBatch.getErrorCode());
						if (existBackupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)) {
							errorCode = STOPPED_BACKUP_ERROR_CODE;
							break;
						} else if (existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {
							errorCode = PAUSED_BACKUP_ERROR_CODE;
							break;
						} 						
						}						
					}
				logger.debug(",,,,errorcode...." + errorCode);
				
				// "0" counts as no error. Here errorCode can only be 1207 or 1992, and in that
				// case the batch is not marked COMPLETED.
				if (!StringUtils.isEmpty(errorCode) && !"0".equalsIgnoreCase(errorCode)) {	
					Timer timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {
					int counter = 0;
				    @Override
				    public void run() {
				        logger.debug("Message printed at " + counter + " seconds.");
				        // The counter rises by 10 on every tick and the timer cancels at the
				        // 20-minute cap. Once the error code is no longer
				        // PAUSED_BACKUP_ERROR_CODE, or the batch is null, it cancels at once.
				        CPBackupBatch existBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(),	Device.TYPE.SHAREPOINT.name());
				        if (existBackupBatch != null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode()) && existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {
				        	// still paused: the counter goes on towards the twenty-minute limit
						} else {
				            timer.cancel();    
				        }				        
				        // counter reaches 1200 on the 120th tick. Because the first tick runs at
				        // once, that tick falls about 1190 seconds after the start. A stop code
				        // cancels the timer on the first tick, since it is not the pause code.
				        counter += 10;
				        if (counter >= 20 * 60) { // Stop after 20 minutes
				            timer.cancel();
				        }				    
				    }
				}, 0, 10 * 1000); // Run every 10 seconds
				} else {
				// The batch is re-read by cloud and type, not by backupBatchId, before its end
				// time and COMPLETED status are saved.
				cpBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.SHAREPOINT.name());
				cpBackupBatch.setBatchEndTimestamp(System.currentTimeMillis());
				cpBackupBatch.setStatus(CPBackupBatch.STATUS.COMPLETED.toString());
				utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);
				}
				logger.debug(" ...completed capacity mgmt..........");
			} else {
				logger.debug("...no manual SHAREPOINT job...");
			}			

		} catch (Exception e) {
			// Any failure ends the run here, including an interrupt during one of the sleeps. The
			// batch keeps whatever state was last saved.
			e.printStackTrace();			
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		} 
	}
		

	/**
	 * The Runnable is submitted with "" as its result, so that pool.take in the timer task
	 * receives a future once the upload pass finishes.
	 */
	private void callUploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool, List<String> deletedUserList, String backupBatchId) {
		logger.debug("Files to backup ............... :");		
				
		Runnable uploadJob = () -> uploadFiles(cloud, executor, pool, deletedUserList, backupBatchId);
		pool.submit(uploadJob, "");			
	}

	/**
	 * Each pass ends the task, and checkThreadStatusAndStartUpload submits the next one through
	 * callUploadFiles, so a worker keeps cycling until IS_JOB_RUNNING is false.
	 */
	private void uploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool, List<String> deletedUserList, String backupBatchId) {
		
		// Each pass handles at most one image. The loop repeats while the shared list still holds
		// entries after the pass.
		do {
			logger.debug("....inside while loop..........");
			CMBackUpImage cmBackUpImage = null;
			try 
			{
				boolean isTomcatRunning = true;
				// A missing flag counts as running.
				if (MemoryStore.get(IS_JOB_RUNNING) != null) {
					isTomcatRunning = (boolean) MemoryStore.get(IS_JOB_RUNNING);
				}
				logger.debug("........Is tomcat job running........." + isTomcatRunning);
				if (!isTomcatRunning) {
					logger.error("..Tomcat job is going to be stopped.. so stopping upload ....");
					return;
				}
				
			}catch(Exception e) {
				logger.trace("" + e);
				logger.error("Exception While adding in 429 count :" +e.getMessage());
			}
			
			try {
			
				fileInfoList.removeAll(Collections.singleton(null));
			logger.debug("message list......................................." + fileInfoList.size());
			cmBackUpImage = getFileForProcessing(cloud, deletedUserList);
			if (cmBackUpImage != null) {
				logger.debug("...assign bkpimage..." + cmBackUpImage.getId().toString());
				// getFileForProcessing has already saved the image as busy. Only this in-memory
				// copy is cleared before processing, and the stored busy flag is not touched here.
				cmBackUpImage.setBusy(false);
				processFiles(cmBackUpImage, cloud, backupBatchId);
				logger.error(cmBackUpImage.getId()+" %%%%%%% upload completed for file ...." + cmBackUpImage.getFileName());				
			} else if(!CollectionUtils.isEmpty(fileInfoList)) {
				CMBackUpImage backUpImage = fileInfoList.get(0);
				logger.debug("...assign bkpimage null..." + backUpImage);
			}		
			logger.debug("Thread ready for next File .... " + fileInfoList.size());							

				}catch (Exception e) {
					e.printStackTrace();
					logger.error("exception inside SPCapacityManualMgmtJob .... " + e.getMessage());
					logger.trace("exception inside SPCapacityManualMgmtJob ...." + e);					
				}
			// This runs even when processFiles threw before its own removal, so a failed id does
			// not stay blocked.
			if(cmBackUpImage != null && cmBackUpImage.getId() != null){
			filesUnderProcess.remove(cmBackUpImage.getId().toString());
			}
		} while (!CollectionUtils.isEmpty(fileInfoList));

		logger.error("no files to upload so wait and then retry>>>>");

		// The pause happens before the task ends. As a result, the next task that the timer
		// submits does not query the store again straight away.
		try {
			int timeToSleep = PCHelperConstant.getDelayInUploadInSec();
			logger.debug("Sleep for " + timeToSleep + " secs");
			
			logger.debug("Sleep for " + timeToSleep + " secs");
			// A configured delay of 0 falls back to a 5-second pause. An interrupt is ignored.
			if (timeToSleep != 0) {
				Thread.sleep(TimeUnit.SECONDS.toMillis(timeToSleep));
				logger.debug("Sleep for " + timeToSleep + " secs completed");
			} else {
				logger.debug("Sleep for 5 secs");
				Thread.sleep(TimeUnit.SECONDS.toMillis(5));
				logger.debug("Sleep for 5 secs completed");
			}
		} catch (InterruptedException e) {
		}
	}
	

	/**
	 * Synchronized on the job instance, so workers of this instance take the head one at a time.
	 * An empty list is refilled first. An id that is already in filesUnderProcess is dropped and
	 * the method recurses, so [A, B] with A in process returns B. Otherwise the head is removed,
	 * its id is marked, and a fresh copy is loaded and saved as busy. A null head is returned
	 * without being removed.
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
			} else {
				fileInfoList.remove(cmBackUpImage);
				filesUnderProcess.add(idVal);				
			
			cmBackUpImage = uploadService.getCMBackupImage(cloud.getCloudName(), idVal,
					cmBackUpImage.getDeviceType());			
	
			// When the fresh load returns null, the method returns null and the id stays in
			// filesUnderProcess.
			if (cmBackUpImage != null) {
				cmBackUpImage.setBusy(true);
				uploadService.saveFileInfoBusy(cloud.getCloudName(), cmBackUpImage.getUserName(), cmBackUpImage);
			} else {
				fileInfoList.remove(cmBackUpImage);
				filesUnderProcess.add(idVal);
			}		}
		}
		
		logger.debug("...after list size....." + fileInfoList.size());			
		return cmBackUpImage;
	}
	
	
	/**
	 * New results are appended to the static list, not used to replace it. Entries that are still
	 * queued therefore stay ahead of the fetched ones.
	 */
	private List<CMBackUpImage> getMessagesToProcess(Cloud cloud, List<String> deletedUserList) {

		List<CMBackUpImage> latestList = uploadService.getFilesForArchiving(cloud.getCloudName(), false,
				Device.TYPE.SHAREPOINT.name());			
		for (CMBackUpImage fileInfo : latestList) {			
			fileInfoList.add(fileInfo);
		}
		return fileInfoList;
	}
	
	/**
	 * Calling this more than once never adds a second task. Every second after a one-second delay,
	 * pool.take blocks until some submitted task completes and then submits one replacement, so
	 * the number of outstanding upload tasks stays the same. If nothing has been submitted, take
	 * blocks the timer thread.
	 */
	public void checkThreadStatusAndStartUpload(final Cloud cloud, final ExecutorService executor,
			final CompletionService<String> pool, final List<String> deletedUserList,
			final String backupBatchId) {
		if (backupTimer == null) {
			backupTimer = new Timer();
		}

		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						logger.debug("Check the task is completed>>>>>>>>");						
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
	 * When createLinks throws, the error is logged and the newly built element is returned in
	 * place of a createLinks result.
	 */
	private FileStatusElement uploadFile(CMBackUpImage cmBackUpImage, Cloud cloud, String backupBatchId) {
		FileStatusElement element = new FileStatusElement();

		try {			
			element = uploadService.createLinks(cloud, cmBackUpImage, backupBatchId);
		}

		catch (Exception e) {
			logger.debug("" + e);
			logger.error(cmBackUpImage.getId().toString() + "#####FILE NOT UPLOADED SUCCESSFULLY .. " + e.getMessage());
		}

		return element;
	}
	
	/**
	 * Null or 0 gives "". Otherwise the pattern uses the default time zone and locale, and colons
	 * become dots, so a time of 14:05:09 comes out as 14.05.09.
	 */
	private static String getDateInFormat(Long deviceCreatedDate) {

		String dateStringFormat = "";
		if (deviceCreatedDate == null || deviceCreatedDate == 0) {
			return dateStringFormat;
		}

		try {
			SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

			Date dateD = new Date(deviceCreatedDate);
			dateStringFormat = df2.format(dateD).replaceAll(":", ".");

		}

		catch (Exception e) {
		}

		return dateStringFormat;
	}
	
	/**
	 * A successful upload deletes the image record, and a failed one moves it. The status is set
	 * before those calls, so if the upload succeeds and deleteCPMgtImage then throws, the method
	 * still returns true and skips the removal from filesUnderProcess.
	 */
	public boolean processFiles(CMBackUpImage cmBackUpImage, Cloud cloud, String backupBatchId) {
		boolean isFileUploaded = false;
		try {
			String idVal = cmBackUpImage.getId().toString();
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
			logger.error("Exception inside SPCapacityManualMgmtJob Processor PooledConnectionFactory !" + e.getMessage());
		}
		return isFileUploaded;
	}

	/**
	 * Every user name across all elements is lower-cased into one flat list. Duplicates are kept.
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
	 * Returns true when any non-null licence entry has this name, ignoring case. Null entries are
	 * skipped, and the first match stops the scan.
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
	 * Same scan as isMailArchivingEnabled, for the OneDrive archiving entry.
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
	 * Same scan again, for the SharePoint archiving entry.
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
	 * Adds the file count and size to the batch, with a null size counting as 0. It then re-reads
	 * the batch and parses its uploaded-files value as "done/total". If done exceeds total, one
	 * file and the size are subtracted again: with uploadedFiles 1, size 500 and a stored "11/10",
	 * it calls update with -1 and -500. The subtraction always uses -1, whatever uploadedFiles
	 * was.
	 */
	public void updateBackupBatch(CPBackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, Long size) {
		logger.debug("calling backup Batch ..." + backupBatchOdb.getNoOfFiles());
		try {
			int cloudId = cloud.getCloudId();
			if (size == null) {
				size = 0L;
			}
			utilService.updateCPBackupBatch(cloudId, backupBatchOdb.getId().toString(), uploadedFiles, size);

			CPBackupBatch backupBatch = utilService.getCPBackupBatchById(cloudId, backupBatchOdb.getId().toString());

			if (!StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				String[] parts = backupBatch.getUploadedFiles().split("/");
				// A value without "/", or with parts that are not numbers, is logged here and the
				// over-count check is skipped.
				try {
					Integer uploadedFilesLast = Integer.parseInt(parts[0]);
					Integer totalUploaded = Integer.parseInt(parts[1]);
					logger.debug("...uploadedfiles..." + uploadedFilesLast + "/" + totalUploaded);

					if (uploadedFilesLast > totalUploaded) {
						utilService.updateCPBackupBatch(cloudId, backupBatchOdb.getId().toString(), -1, -size);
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
