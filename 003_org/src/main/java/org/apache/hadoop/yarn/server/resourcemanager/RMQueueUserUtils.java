/*
 * Helpers for letting an application run under a "queue user" that differs from its submitter.
 * getQueueUser decides whether the requested queue user is accepted. The ACL helpers add that user
 * to the view and modify ACLs of the AM container spec. doQueueMappingForQueueUser records the
 * queue user on the submission context and, for new submissions, asks the placement manager to
 * place the application by that user. During recovery it reuses the stored queue user instead of
 * placing again.
 */
package org.apache.hadoop.yarn.server.resourcemanager;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.authorize.AccessControlList;
import org.apache.hadoop.yarn.api.records.ApplicationAccessType;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.server.resourcemanager.placement.ApplicationPlacementContext;
import org.apache.hadoop.yarn.server.resourcemanager.placement.PlacementManager;

public class RMQueueUserUtils{

  private static final Log LOG =
      LogFactory.getLog(RMQueueUserUtils.class);

  /**
   * The requested user is accepted only when the feature is enabled and the submitter appears in
   * the authorized list; otherwise the submitter is returned. Example: enabled, list "alice,bob",
   * requested "etl": submitter alice gets "etl", submitter carol gets "carol". submitUser must be
   * non-null whenever queueUserInAsc is non-blank.
   */
  public static String getQueueUser(Configuration conf, String queueUserInAsc,
      String submitUser){
    // no change for queue user
    if(queueUserInAsc == null || queueUserInAsc.trim().isEmpty() || 
        submitUser.equals(queueUserInAsc)){
      return submitUser;
    }

    String queueUser = submitUser;
    boolean queueUserEnabled = conf.getBoolean(
        "yarn.resourcemanager.queue-user.enabled",
        false);
    if(queueUserEnabled){
      String[] queueUserAuthSubmitUsers = conf.getTrimmedStrings(
          "yarn.resourcemanager.queue-user.authorized.submit-users");
      // in queueUser feature, empty authorized submit users
      // means throwing away queueUser from AppSubmissionContext.
      if(queueUserAuthSubmitUsers != null 
          && queueUserAuthSubmitUsers.length > 0){
        for(String authUser : queueUserAuthSubmitUsers){
          if(authUser.equals(submitUser)){
            queueUser = queueUserInAsc;
            break;
          }
        }
      }
    }

    return queueUser;
  }

  /**
   * A null ACL becomes just the queue user's name. Otherwise the string is parsed, queueUser is
   * added to its user collection, and the ACL string is rebuilt from that object. For example,
   * users "a,b" plus queue user "q" gives an ACL that also lists q.
   */
  public static String getEffectiveAclString(String queueUser, String aclString){
    if(aclString == null){
      aclString = queueUser;
    }else{
      AccessControlList aclList = new AccessControlList(aclString);
      aclList.getUsers().add(queueUser);
      aclString = aclList.getAclString();
    }
    return aclString;
  }

  /**
   * Expects a non-null AM container spec and ACL map. Both entries are always written back, so a
   * missing view or modify entry ends up holding only the queue user.
   */
  public static void updateApplicationAclsForQueueUser(String queueUser, 
      ApplicationSubmissionContext submissionContext) {
    String viewAcls = submissionContext.getAMContainerSpec()
        .getApplicationACLs().get(ApplicationAccessType.VIEW_APP);
    String modifyAcls = submissionContext.getAMContainerSpec()
        .getApplicationACLs().get(ApplicationAccessType.MODIFY_APP);
    submissionContext.getAMContainerSpec().getApplicationACLs().put(
        ApplicationAccessType.VIEW_APP,
        getEffectiveAclString(queueUser, viewAcls));
    submissionContext.getAMContainerSpec().getApplicationACLs().put(
        ApplicationAccessType.MODIFY_APP,
        getEffectiveAclString(queueUser, modifyAcls));
    return;
  }

  public static ApplicationPlacementContext doQueueMappingForQueueUser(String user, 
      String queueUser, ApplicationPlacementContext placementContext, 
      ApplicationSubmissionContext submissionContext, 
      RMContext rmContext, boolean isRecovery) throws YarnException{
    ApplicationPlacementContext queueMappingPlacementContext =  placementContext;
    
    // On recovery the queueUser argument is ignored. The value stored in the submission context
    // wins, and a blank one falls back to the submitting user and is written back.
    if(isRecovery){
      queueUser = submissionContext.getQueueUser();
      if(queueUser == null || queueUser.trim().isEmpty()){
        queueUser = user;
        submissionContext.setQueueUser(user);
      }
    }else{
      // Placement is done by the queue user, not the submitter. With no placement manager, the
      // caller's placementContext is returned unchanged.
      if (rmContext.getQueuePlacementManager() != null) {
        LOG.info("Queue user in Application Submission Context is "
            + submissionContext.getQueueUser());
        try {
          //Queue mapping based on submission context and user parameter
          queueMappingPlacementContext = RMQueueUserUtils.placeApplication(rmContext, 
              submissionContext, queueUser);
        } catch (YarnException e) {
          //If queue mapping failed to place an application to specified queue
          //then the application will not be submitted.
          String msg = "Failed to place application " + submissionContext.getApplicationId()
              + " to queue and specified queue is invalid : "
              + submissionContext.getQueue();
          LOG.error(msg, e);
          throw e;
        }
      }
      // Set even when no placement manager exists, so a non-recovery call always leaves the chosen
      // queue user on the context.
      submissionContext.setQueueUser(queueUser);
      // Guarantees a non-null environment map on the AM container spec after a non-recovery call.
      if(submissionContext.getAMContainerSpec().getEnvironment() == null){
        submissionContext.getAMContainerSpec().setEnvironment(new HashMap<>());
      }
    }
    return queueMappingPlacementContext;
  }

  /**
   * With a placement manager the call is delegated to it. Without one, the result is null when a
   * queue is named, and a YarnException is thrown when the queue is null or empty.
   * doQueueMappingForQueueUser only calls this when a manager exists.
   */
  public static ApplicationPlacementContext placeApplication(RMContext rmContext, 
      ApplicationSubmissionContext context, String user) throws YarnException
    {
      ApplicationPlacementContext placementContext = null;
  
      PlacementManager placementManager = rmContext.getQueuePlacementManager();
  
      if (null != placementManager) {
        placementContext =
            placementManager.placeApplication(context, user);
      } else{
        if (context.getQueue() == null || context.getQueue().isEmpty()) {
          String msg = "Queue Placement Manager is not set. "
              + "Cannot place application : " + context.getApplicationId()
              + " to queue and specified queue is invalid "
              + context.getQueue();
          LOG.error(msg);
          throw new YarnException(msg);
        }
      }
  
      return placementContext;
    }
}
