/*
 * Scheduled Quartz job that refreshes the EWS token for the cloud returned by
 * utilService.getCloud(1). It does so only when the global stop flag is off and that cloud's
 * customisable details include an entry named Exchange Backup Enabled. Exceptions are logged and
 * swallowed rather than rethrown as JobExecutionException.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.util.Collections;
import java.util.List;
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
public class EWSTokenUpdateJob extends QuartzJobBean implements Job {
    private static Logger logger = LogManager.getLogger(EWSTokenUpdateJob.class);
    /**
     * Injected through setUtilService; every run dereferences it, so it must be set before the
     * first execution.
     */
    private UtilService utilService;

    public static final String ENCRYPTED = "/encrypted/";
    public static final String CHUNK = "/chunk/";


    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        logger.debug("@@@@EWSTokenUpdateJob started1 ..... ");
        try {

            boolean isJobsShouldStop = PCHelperConstant.isJobsStopEnabled();
            if (isJobsShouldStop) {
                logger.debug("stopJobsEnabled in privacygateway.properties so return");
                return;
            }


            Cloud cloud = utilService.getCloud(1);

            boolean isMailEnabled = isExchangeBackupEnabled(cloud);
            if (!isMailEnabled) {
                // Keeps this run open for an hour; because the class disallows concurrent
                // execution, no other run of this job starts during the wait.
                Thread.sleep(TimeUnit.MINUTES.toMillis(60));
                return;
            }

            logger.debug("@@@@EWSTokenUpdateJob started ..... ");
            // Only the cloud id is passed; the token refresh itself happens inside UtilService.
            utilService.updateEWSToken(cloud.getCloudId());
            logger.debug("@@@@EWSTokenUpdateJob ended ..... ");
        } catch (Exception e) {
            logger.error(" exception in backup upload job......." + e.getMessage());
            logger.trace("exception in backup upload job ......." + e);
        }
    }

    private boolean isExchangeBackupEnabled(Cloud cloud) {
		boolean isExchangeBackupEnabled = false;
		List<CloudCustomisableDetails> list = cloud.getCloudCustomisableDetails();
		// Strips null entries before the scan; the name match is case-insensitive and stops at the
		// first hit.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null && !StringUtils.isEmpty(cloudPluginDetails.getName())
						&& "Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
					isExchangeBackupEnabled = true;
					break;
				}
			}
		}
		return isExchangeBackupEnabled;
	}


}
