/*
 * Sends a claim as an email with its photos attached and tracks progress in the claim's
 * "submission_status" integer. submitClaim marks the claim queued, copies the photo paths and
 * starts a background thread that calls sendEmail. sendEmail picks the recipient, builds a mail
 * session from settings decoded by EncodedSettings, assembles a multipart message and sends it. It
 * records status 3 or 4 and the user's "legal_claim_outstanding" flag, then hands off to
 * handleSubmissionStatus. That method reports the result, switches the connectivity receiver on or
 * off, and saves or clears the claim.
 */
package uk.co.evbenia.hybrid.application.mail;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.application.ApplicationContextProvider;
import uk.co.evbenia.hybrid.application.datamodel.content.AppUser;
import uk.co.evbenia.hybrid.application.datamodel.content.ClaimData;
import uk.co.evbenia.hybrid.application.datamodel.content.EncodedSettings;
import uk.co.evbenia.hybrid.application.receivers.ConnectivityChangeReceiver;
import uk.co.evbenia.hybrid.application.utils.AppUtils;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;

public class ClaimSender {

    // Submission status: 1 = queued, 2 = sending, 3 = sent, 4 = failed.
    public static void submitClaim(ClaimData data){

        // Set on the caller's thread before the worker starts, so the claim already reads as
        // queued when submitClaim returns.
        data.setInt("submission_status", 1);
        final ClaimData claimData = data;

        ArrayList<String> paths = data.getPhotos();
        final ArrayList<String> attachments = new ArrayList<String>();
        // Builds a separate list of paths for the worker thread; a claim with no photos gives an
        // empty list and a message with only a body part.
        for (int i = 0; i < paths.size(); i++) {
            String filePath = paths.get(i);
            attachments.add(new File(filePath).getPath());
        }

        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                // A new instance is made for each submission; the instance holds no fields, so all
                // state lives in claimData.
                new ClaimSender().sendEmail(attachments, claimData);
            }
        });

        thread.start();
    }

    private void setReceiverEnabled(int receiverState){

        PackageManager pm = ApplicationContextProvider.getAppContext().getPackageManager();
        ComponentName receiver = new ComponentName(ApplicationContextProvider.getAppContext(), ConnectivityChangeReceiver.class);
        // DONT_KILL_APP keeps the process alive while the manifest receiver component is enabled
        // or disabled.
        pm.setComponentEnabledSetting(receiver,
          receiverState,
          PackageManager.DONT_KILL_APP);
    }

    private void showResultToast(int status){

        final String resultMessage = ApplicationContextProvider.getAppContext().getString(R.string.str_toast_claim_sent);

        // With no started LegalActivity, a toast is shown, using the failure text only for status
        // 4. Otherwise no toast is shown, and the activity's submitOrConfirm runs on its UI thread
        // instead.
        if(null == LegalActivity.getInstance() || !LegalActivity.getInstance().isStarted()){

            final String rm = 4 == status
              ?  ApplicationContextProvider.getAppContext().getString(R.string.str_toast_claim_not_sent)
              : resultMessage;

            AppUtils.showMessage(rm, false);
            return;
        }

        // The Thread object is only used as a Runnable here; runOnUiThread runs it on the UI
        // thread and never starts it as a thread.
        LegalActivity.getInstance().runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                LegalActivity.getInstance().submitOrConfirm();
            }
        }));
    }

    private void handleSubmissionStatus(ClaimData claimData){

        // In order: report the result, update the receiver, save the claim, and then clear the
        // saved copy only if the send succeeded.
        int status = claimData.getInt("submission_status");
        showResultToast(status);
        updateReceiverState(status);
        // The claim is saved for every status, so a failed claim is kept with status 4.
        // clearPersistedData follows only on 3.
        claimData.persistData();
        if(3 == status){
            claimData.clearPersistedData();
        }

    }

    private void updateReceiverState(int status){

        // After a success the receiver is disabled. After a failure while offline it is both
        // registered at runtime and enabled in the manifest. After a failure while online its
        // state is left unchanged.
        if(3 == status){
            setReceiverEnabled(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        }
        else if(4 == status && !AppUtils.isNetworkAvailable()){
            // Listen for connectivity changes while offline:
            Context context = ApplicationContextProvider.getAppContext();
            context.registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            setReceiverEnabled(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        }
    }

    public void sendEmail(ArrayList<String> attachments, ClaimData claimData) {

        ArrayList<String> to = new ArrayList<>();

        String email = claimData
                .getPersonal()
                .getString("email");
        // Test accounts can redirect the claim to their own address.
        String recepient = null;
        // A null email goes to the else branch. The test path needs both the "#tst:" prefix and
        // one of the three suffixes; the prefix is then removed to give the address.
        if(null != email && email.startsWith("#tst:") && (email.endsWith("agency-one.example") || email.endsWith("agency-two.example") || email.endsWith("shop.example"))) {
            recepient = email.replace("#tst:", "");
        }
        else {
            final String insuranceCustomer = claimData.getString("insurance_customer");
            // Any other value of "insurance_customer", including null, selects the second desk.
            if(ClaimData.POSITIVE_OPTION.equals(insuranceCustomer)) {
              recepient = "desk-one@mailhost.example";
            }
            else {
              recepient = "desk-two@mailhost.example";
            }
        }
        // The list always holds exactly one address.
        to.add(recepient);

        // Property keys, values and credentials all come from decodeValue lookups.
        // System.getProperties returns the live JVM properties, so these entries stay in place
        // after this call.
        final EncodedSettings zetta = new EncodedSettings();
		    // Get system properties
		    Properties properties = System.getProperties();

        // Setup email server
        properties.setProperty(zetta.decodeValue("TextViewColor"), zetta.decodeValue("ButtonHeight"));
        properties.put(zetta.decodeValue("TextViewWidth"), zetta.decodeValue("CheckboxWidth"));
        properties.put(zetta.decodeValue("ButtonWidth"), "ButtonColor");
        properties.put(zetta.decodeValue("TextViewHeight"), zetta.decodeValue("EditTextColor"));
        properties.put(zetta.decodeValue("EditTextWidth"), "true");
        properties.put(zetta.decodeValue("EditTextHeight"), "true");

        // Create the mail session.
        Session session = Session.getInstance(properties,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {

                        // The session asks this authenticator for credentials when the transport
                        // needs to log in.
                        return new PasswordAuthentication(zetta.decodeValue("CheckboxWidth"),
                          zetta.decodeValue("ButtonColor"));
                    }
                });

        MimeMessage message;

        try {
            // Create a default MimeMessage object.
            message = new MimeMessage(session);

            // Set From: header field of the header.
            message.setFrom(new InternetAddress(zetta.decodeValue("CheckboxWidth")));

            // Set To: header field of the header.
            for (int i = 0; i < to.size(); i++) {
                recepient =  to.get(i);
                // Add address:
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(recepient));
            }

            // Set Subject: header field
            message.setSubject(claimData.getSubject());

            // Create a message part to represent the body text
            BodyPart messageBodyPart = new MimeBodyPart();
            // The body is plain text built from the claim's fields.
            messageBodyPart.setText(claimData.buildEmailBody());

            //use a MimeMultipart as we need to handle the file attachments
            Multipart multipart = new MimeMultipart();

            //add the message body to the mime message.
            multipart.addBodyPart(messageBodyPart);

            //add any file attachments to the message
            for(int i = 0; i < attachments.size(); i++) {
                // Each attachment becomes its own part backed by its file. The file is read only
                // when the message is written out, and its full path is used as the file name.
                messageBodyPart = new MimeBodyPart();
                String filename = attachments.get(i);
                FileDataSource file = new FileDataSource(filename);
                messageBodyPart.setDataHandler(new DataHandler(file));
                messageBodyPart.setFileName(filename);
                multipart.addBodyPart(messageBodyPart);
            }

            // Registers content handlers for these MIME types on the default command map, so
            // JavaMail can find a handler for each part when it encodes the message before
            // sending.
            MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
            mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
            mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
            mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
            mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
            mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");

            //set the complete message parts
            message.setContent(multipart);
            // Status 2 is set just before the network send.
            claimData.setInt("submission_status", 2);
            // When this decoded value is non-empty, it and the password are passed straight to
            // Transport.send; otherwise only the session's authenticator supplies credentials.
            if(!"".equals(zetta.decodeValue("CheckboxHeight"))) {
                Transport.send(message,
                  zetta.decodeValue("CheckboxHeight"),
                  zetta.decodeValue("ButtonColor"));
            }
            else {
                Transport.send(message);
            }
            // Reached only if building and sending the message threw nothing.
            claimData.setInt("submission_status", 3);
            // The flag is reset to "0" only if the user already has it set.
            if (AppUser.getInstance().hasValue("legal_claim_outstanding")) {
                AppUser.getInstance().setValue("legal_claim_outstanding", "0");
            }

        } catch (MessagingException e) {
            e.printStackTrace();
            // Any MessagingException, thrown while building or while sending, marks the claim
            // failed and sets the outstanding flag to "1" without any check.
            claimData.setInt("submission_status", 4);
            AppUser.getInstance().setValue("legal_claim_outstanding", "1");
        }
        // Runs on the worker thread after both success and failure.
        handleSubmissionStatus(claimData);
    }
}
