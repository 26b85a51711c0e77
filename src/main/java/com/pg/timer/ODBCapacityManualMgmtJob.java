/*
 * Quartz job that works through OneDrive files queued for capacity management under a manually
 * started backup batch, one at a time on the scheduler thread. A run ends early when the
 * CapacityMgmtJobTrigger flag is off, the stop flag is on, or the batch is absent or not manual,
 * and waits while the batch is PAUSED. processFiles uploads each file through createLinks and then
 * deletes or moves its record; the batch counters are bumped and the batch is reread for stop or
 * pause codes. A pool-driven path shares the static fileInfoList queue and the filesUnderProcess
 * set.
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

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ODBCapacityManualMgmtJob extends QuartzJobBean implements Job {
    private static Logger logger = LogManager.getLogger(ODBCapacityManualMgmtJob.class);

    private UploadService uploadService;
    private UtilService utilService;

    /**
     * Ids, as strings, of records claimed by getFileForProcessing and not yet finished;
     * processFiles and uploadFiles remove them, and an id already present makes
     * getFileForProcessing skip that entry.
     */
    private Set<String> filesUnderProcess = Collections.synchronizedSet(new HashSet<String>());

    /**
     * MemoryStore key read by uploadFiles; a stored false makes workers return, while a missing
     * entry counts as running.
     */
    private static final String IS_JOB_RUNNING = "isJobRunning";
    /**
     * Batch error codes checked after each file: either one ends the loop, and either one skips
     * the COMPLETED update and starts the watch timer.
     */
    private static final String STOPPED_BACKUP_ERROR_CODE = "1207";

    private static final String PAUSED_BACKUP_ERROR_CODE = "1992";

    /**
     * Static, so the queue is shared by every instance of this job; getFileForProcessing may
     * reassign the reference to what getMessagesToProcess returns, which is this same list after
     * refilling.
     */
    private static List<CMBackUpImage> fileInfoList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Created lazily, once per instance, by checkThreadStatusAndStartUpload; later calls reuse
     * them and schedule nothing new.
     */
    private TimerTask backupTimerTask = null;
    private Timer backupTimer = null;


    private static final String COUNT_429 = "CountOf429";


    public void setUploadService(UploadService uploadService) {
        this.uploadService = uploadService;
    }

    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }


    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

        // Checked before the try block, so an exception from this flag lookup leaves
        // executeInternal instead of being logged.
        if (!PCHelperConstant.isJobEnabled("CapacityMgmtJobTrigger")) {
            logger.debug("ODBCapacityManualMgmtJob ............. disabled");
            return;
        }
        logger.debug("@@@@ODBCapacityManualMgmtJob started ..... " + PCHelperConstant.getODBCallFrequency());
        try {

            boolean isJobsShouldStop = PCHelperConstant.isJobsStopEnabled();
            if (isJobsShouldStop) {
                logger.debug("stopJobsEnabled in privacygateway.properties so return");
                return;
            }

            Cloud cloud = utilService.getCloud(1);

            // The pending list is fetched before the batch check, and its size becomes the batch
            // total when a fresh run starts.
            List<CMBackUpImage> latestList = uploadService.getFilesForArchiving(cloud.getCloudName(), false, Device.TYPE.ONEDRIVE.name());

            CPBackupBatch cpBackupBatch = new CPBackupBatch();

            CPBackupBatch existBackupBatch = null;

            boolean pausedCase = false;
            String backupBatchId = "";

            existBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());
            // Only a manual OneDrive batch lets the run continue; a missing or automatic batch
            // ends it here.
            if (existBackupBatch == null || !existBackupBatch.isManualJob()) {
                logger.debug("...no manual ONEDRIVE job...");
                return;
            }

            logger.debug(".....inside exist...." );
            if (existBackupBatch != null) {
                cpBackupBatch = existBackupBatch;
                // A paused batch keeps its id; this run blocks in the loop below until the latest
                // batch is missing or no longer PAUSED, then processes the list fetched earlier
                // under that same id.
                if (existBackupBatch != null && existBackupBatch.getStatus().equalsIgnoreCase("PAUSED")) {
                    logger.debug(".....inside 2...." );
                    pausedCase = true;
                    backupBatchId = existBackupBatch.getId().toString();
                    boolean startedCaseExists = true;
                    // wait until the paused batch is resumed or stopped
                    do {
                        // The sleep comes before the check, so even a batch resumed at once costs
                        // at least 20 seconds.
                        Thread.sleep(TimeUnit.SECONDS.toMillis(20));

                        existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());
                        logger.debug(".....inside 3...." + existBackupBatch);
                        if (existBackupBatch != null && existBackupBatch.getStatus().equalsIgnoreCase("PAUSED")) {
                            startedCaseExists = true;
                            logger.debug(".....inside 4...." + existBackupBatch);
                        } else {
                            startedCaseExists = false;
                            logger.debug(".....inside 5...." + existBackupBatch);
                        }

                    } while (startedCaseExists == true);
                }
            }

            // Only a fresh, non-paused run resets the batch: status STARTED, type ONEDRIVE and a
            // total taken from the list size, e.g. 7 queued files give "7"; the id string returned
            // by the save is used for every counter update.
            if (!pausedCase) {
                cpBackupBatch.setStatus(CPBackupBatch.STATUS.STARTED.toString());
                cpBackupBatch.setProductType(Device.TYPE.ONEDRIVE.name());
                cpBackupBatch.setTotalNoOfFiles("" + latestList.size());
                backupBatchId = utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);
            }

            // An empty list only costs a one-minute pause: the loop then does nothing, errorCode
            // stays empty and the batch is marked COMPLETED.
            if (CollectionUtils.isEmpty(latestList)) {
                logger.debug("@@@@ODBCapacityManualMgmtJob no files to process wait for a min ..... ");
                Thread.sleep(TimeUnit.MINUTES.toMillis(1));
                logger.debug("@@@@ODBCapacityManualMgmtJob no files to process wait for a min end..... ");
            }

            // Null entries are dropped before iterating so processFiles never receives one.
            latestList.removeAll(Collections.singleton(null));
            boolean fileProcessed = false;
            String errorCode = "";
            for (CMBackUpImage cmBackUpImage : latestList) {
                logger.debug("&&&&&&&&&&&&&DATE&&&&&&&&&&&&" + getDateInFormat(cmBackUpImage.getLastModifiedTime()));
                // Uploads the file and deletes or moves its record; the result only decides the
                // byte count added below.
                fileProcessed = processFiles(cmBackUpImage, cloud, backupBatchId);
                long size=0;

                if(fileProcessed) {
                    size=cmBackUpImage.getSizeInBytes();
                }

                // Every file counts as one, uploaded or not; bytes are added only for successful
                // uploads, e.g. a failed 4 MB file adds 1 file and 0 bytes.
                utilService.updateCPBackupBatch(cloud.getCloudId(), backupBatchId, 1, size);
                // After a 5-second pause the latest batch is reread, so a stop or pause code
                // placed on it while files are processed ends the loop before the next file.
                Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());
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

            }

            logger.debug(",,,,errorcode...." + errorCode);
            // errorCode is non-empty only when the loop broke on the stopped or paused code; that
            // case leaves the batch status untouched here.
            if (!StringUtils.isEmpty(errorCode) && !"0".equalsIgnoreCase(errorCode)) {
                // poll every 10 seconds while the batch stays paused
                Timer timer = new Timer();
                // The timer fires every 10 seconds starting now. It cancels itself once the batch
                // is gone or no longer carries the pause code, or after twenty minutes.
                // executeInternal returns without waiting for it.
                timer.scheduleAtFixedRate(new TimerTask() {
                    // Seconds elapsed, stepped by 10 per tick; it reaches 1200 on the 120th tick,
                    // which is the twenty-minute cap.
                    int counter = 0;

                    @Override
                    public void run() {
                        logger.debug("Message printed at " + counter + " seconds.");
                        CPBackupBatch existBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());
                        // A batch with no error code, or with the stopped code, cancels on the
                        // first tick, so the watch lasts only while the pause code remains; the
                        // task itself changes no batch.
                        if (existBackupBatch == null || !StringUtils.isNotEmpty(existBackupBatch.getErrorCode()) || !existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)) {
                            timer.cancel();
                        }
                        counter += 10;
                        if (counter >= (20 * 60)) {
                            timer.cancel();
                        }
                    }
                }, 0, 10 * 1000);
            } else {
                // Rereads the batch instead of reusing the local object, then stamps the end time
                // and COMPLETED status and saves it.
                cpBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(), Device.TYPE.ONEDRIVE.name());
                cpBackupBatch.setBatchEndTimestamp(System.currentTimeMillis());
                cpBackupBatch.setStatus(CPBackupBatch.STATUS.COMPLETED.toString());
                utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);
            }
            logger.debug(" ...completed capacity mgmt..........");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(" exception in backup upload job......." + e.getMessage());
            logger.trace("exception in backup upload job ......." + e);
        }
    }

    /**
     * checkThreadStatusAndStartUpload submits uploadFiles through this method each time an upload
     * task ends, so a worker keeps looping until the MemoryStore flag turns false.
     */
    private void callUploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
                                 List<String> deletedUserList, String backupBatchId) {
        logger.debug("Files to backup ............... :");

        // The Runnable is submitted with result "" through the completion service, so its future
        // reaches pool.take() in the timer task once the worker loop returns.
        Runnable uploadJob = () -> {
            uploadFiles(cloud, executor, pool, deletedUserList, backupBatchId);
        };
        pool.submit(uploadJob, "");
    }

    private void uploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool,
                             List<String> deletedUserList, String backupBatchId) {

        // Each pass claims at most one file; the loop repeats while the shared queue still holds
        // entries and exits when it is empty or the running flag is false.
        do {
            logger.debug("....inside while loop..........");
            CMBackUpImage cmBackUpImage = null;
            try {
                boolean isTomcatRunning = true;
                // A missing flag keeps the default true; a failure reading or casting it is logged
                // and the pass continues as if running.
                if (MemoryStore.get(IS_JOB_RUNNING) != null) {
                    isTomcatRunning = (boolean) MemoryStore.get(IS_JOB_RUNNING);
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

                // Null entries are removed from the shared queue before claiming, so
                // getFileForProcessing does not start from a null head.
                fileInfoList.removeAll(Collections.singleton(null));
                logger.debug("message list......................................." + fileInfoList.size());
                cmBackUpImage = getFileForProcessing(cloud, deletedUserList);
                if (cmBackUpImage != null) {
                    logger.debug("...assign bkpimage..." + cmBackUpImage.getId().toString());
                    // Clears the busy mark on the in-memory copy that getFileForProcessing set and
                    // saved, before the upload starts.
                    cmBackUpImage.setBusy(false);
                    processFiles(cmBackUpImage, cloud, backupBatchId);

                    logger.error(cmBackUpImage.getId() + " %%%%%%% upload completed for file ...." + cmBackUpImage.getFileName());
                } else if (!CollectionUtils.isEmpty(fileInfoList)) {
                    CMBackUpImage backUpImage = fileInfoList.get(0);
                    logger.debug("...assign bkpimage null..." + backUpImage);
                }

                logger.debug("Thread ready for next File .... " + fileInfoList.size());
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("exception inside ODBCapacityManualMgmtJob .... " + e.getMessage());
                logger.trace("exception inside ODBCapacityManualMgmtJob ...." + e);
            }

            // Releases the claim even if processFiles failed before its own removal; removing an
            // absent id has no effect.
            if (cmBackUpImage != null && cmBackUpImage.getId() != null) {
                filesUnderProcess.remove(cmBackUpImage.getId().toString());
            }

        } while (!CollectionUtils.isEmpty(fileInfoList));
        logger.error("no files to upload so wait and then retry>>>>");
        try {
            // A configured delay of 0 falls back to 5 seconds; after the sleep the worker returns
            // and its finished future lets the timer submit a new one.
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
        } catch (InterruptedException e) {
        }

    }

    /**
     * Synchronized on this instance, so its workers claim files one at a time. The queue is
     * refilled from storage only when empty. The head is always removed: if its id is already
     * claimed the method recurses to the next entry, otherwise the id is claimed and the record
     * reloaded and saved with busy set. A reload that returns null yields null while the id stays
     * claimed.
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
            if (null != filesUnderProcess && filesUnderProcess.contains(idVal)) {
                fileInfoList.remove(cmBackUpImage);
                return getFileForProcessing(cloud, deletedUserList);
            } else {
                fileInfoList.remove(cmBackUpImage);
                filesUnderProcess.add(idVal);
                cmBackUpImage = this.uploadService.getCMBackupImage(cloud.getCloudName(), idVal, cmBackUpImage.getDeviceType());
                if (cmBackUpImage != null) {
                    cmBackUpImage.setBusy(true);
                    this.uploadService.saveFileInfoBusy(cloud.getCloudName(), cmBackUpImage.getUserName(), cmBackUpImage);
                } else {
                    fileInfoList.remove(cmBackUpImage);
                    filesUnderProcess.add(idVal);
                }
            }
        }
        logger.debug("...after list size....." + fileInfoList.size());

        return cmBackUpImage;
    }

    /**
     * Appends to the static queue and returns that same list, so the assignment in
     * getFileForProcessing keeps the shared reference; it is only called when the queue is empty.
     */
    private List<CMBackUpImage> getMessagesToProcess(Cloud cloud, List<String> deletedUserList) {
        List<CMBackUpImage> latestList = uploadService.getFilesForArchiving(cloud.getCloudName(), false, Device.TYPE.ONEDRIVE.name());
        for (CMBackUpImage fileInfo : latestList) {
            fileInfoList.add(fileInfo);
        }
        return fileInfoList;
    }

    /**
     * Starts one repeating timer per instance: after 1 second and then every second it blocks in
     * pool.take() until a submitted task finishes, then submits one replacement through
     * callUploadFiles, so each finished task is replaced by exactly one new one. Timer runs its
     * tasks on a single thread, so a blocked take delays later ticks instead of stacking them.
     */
    public void checkThreadStatusAndStartUpload(Cloud cloud,
                                                ExecutorService executor, CompletionService<String> pool, List<String> deletedUserList, String backupBatchId) {
        if (backupTimer == null) {
            backupTimer = new Timer();
        }

        if (backupTimerTask == null) {
            backupTimerTask = new TimerTask() {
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
            backupTimer.schedule(backupTimerTask, 1000, 1 * 1000);
        }
    }

    /**
     * If createLinks throws, the freshly constructed FileStatusElement is returned, and its
     * isUploadStatus value decides success in processFiles.
     */
    private FileStatusElement uploadFile(CMBackUpImage cmBackUpImage, Cloud cloud, String backupBatchId) {
        FileStatusElement element = new FileStatusElement();

        try {
            element = this.uploadService.createLinks(cloud, cmBackUpImage, backupBatchId);
        } catch (Exception e) {
            logger.debug("" + e);
            logger.error(cmBackUpImage.getId().toString() + "#####FILE NOT UPLOADED SUCCESSFULLY .. " + e.getMessage());
        }

        return element;
    }


    /**
     * Null or 0 gives ""; otherwise the value is read as epoch milliseconds, formatted in the
     * default time zone as dd-MMM-yyyy HH:mm:ss with colons swapped for dots; a formatting failure
     * also yields "".
     */
    private static String getDateInFormat(Long deviceCreatedDate) {
        String dateStringFormat = "";
        if (deviceCreatedDate == null || deviceCreatedDate == 0) {
            return dateStringFormat;
        }

        try {
            SimpleDateFormat df2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

            Date dateD = new Date(deviceCreatedDate);
            dateStringFormat = df2.format(dateD);
            dateStringFormat = dateStringFormat.replaceAll(":", ".");
        } catch (Exception e) {
        }

        return dateStringFormat;
    }

    /**
     * The record is deleted after a successful upload and moved otherwise, and the id then leaves
     * filesUnderProcess. An exception returns the flag as set so far: if deleteCPMgtImage throws
     * after a successful upload, the method still returns true.
     */
    public boolean processFiles(CMBackUpImage cmBackUpImage, Cloud cloud, String backupBatchId) {
        boolean isFileUploaded = false;
        try {
            String idVal = cmBackUpImage.getId().toString();
            logger.debug("Processing " + idVal);
            FileStatusElement element = uploadFile(cmBackUpImage, cloud, backupBatchId);
            isFileUploaded = element.isUploadStatus();
            if (isFileUploaded) {
                this.uploadService.deleteCPMgtImage(cloud.getCloudId(), cmBackUpImage.getId(), cmBackUpImage.getDeviceType());
            } else {
                this.uploadService.moveCPMgtImage(cloud.getCloudId(), cmBackUpImage, cmBackUpImage.getDeviceType());
            }

            logger.debug(" message status.............. " + isFileUploaded);


            if (cmBackUpImage != null && cmBackUpImage.getId() != null) {
                filesUnderProcess.remove(idVal);
            }

        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception inside ODBCapacityManualMgmtJob Processor PooledConnectionFactory !" + e.getMessage());
        }

        return isFileUploaded;

    }

    /**
     * Flattens every element's deleted users into lower-case user names, keeping order and
     * duplicates; a null user list or user name throws.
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
     * Case-insensitive match on the detail name; null entries are skipped and the first match ends
     * the scan.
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
     * Same scan as isMailArchivingEnabled, looking for OneDrive Archiving Enabled.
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
     * Same scan as isMailArchivingEnabled, looking for SP Archiving Enabled.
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
     * Adds uploadedFiles and size to the batch, then rereads its uploadedFiles text as
     * "done/total". If done exceeds total it calls the update again with -1 and the negated size
     * and returns, e.g. stored "11/10" after a 500-byte file leads to a second call with -1 and
     * -500.
     */
    public void updateBackupBatch(CPBackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles, Long size) {
        logger.debug("calling backup Batch ..." + backupBatchOdb.getNoOfFiles());
        try {
            int cloudId = cloud.getCloudId();
            // A null size counts as 0, so the negation below cannot fail.
            if (size == null) {
                size = 0L;
            }
            this.utilService.updateCPBackupBatch(cloudId, backupBatchOdb.getId().toString(), uploadedFiles, size);
            CPBackupBatch backupBatch = utilService.getCPBackupBatchById(cloudId, backupBatchOdb.getId().toString());
            if (!StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
                // Text without a slash, or with non-numeric parts, throws inside the inner try and
                // is only logged; the method then goes on to the summary log.
                String[] uploadedFilesSplit = backupBatch.getUploadedFiles().split("/");
                try {
                    Integer uploadedFilesLast = Integer.parseInt(uploadedFilesSplit[0]);
                    Integer totalUploaded = Integer.parseInt(uploadedFilesSplit[1]);
                    logger.debug("...uploadedfiles..." + uploadedFilesLast + "/" + totalUploaded);
                    if (uploadedFilesLast > totalUploaded) {
                        // The correction is -1 whatever uploadedFiles value was passed in.
                        uploadedFiles = -1;
                        size = -size;
                        this.utilService.updateCPBackupBatch(cloudId, backupBatchOdb.getId().toString(), uploadedFiles,
                                size);
                        return;
                    }
                } catch (Exception e) {
                    logger.trace("Exception  :" + e);
                    logger.error("Exception  :" + e.getMessage());
                }
            }


            logger.debug("[backupBatch]" + "[" + backupBatchOdb.getUserName() + "]" + "["
                    + backupBatchOdb.getDeviceUUID() + "]" + "[" + backupBatchOdb.getId() + "]" + "["
                    + backupBatchOdb.getStatus() + "]" + "[" + backupBatchOdb.getBatchStartTimestamp() + "]" + "["
                    + backupBatchOdb.getBatchEndTimestamp() + "]");

        } catch (Exception e) {
            logger.trace("Error failed to save backupBatch ..." + e);
            logger.error("Error failed to save backupBatch ..." + e.getMessage());

        }
        logger.debug("end of calling backup Batch ...");
    }


}
