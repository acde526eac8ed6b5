package com.velrator.logging.internal.reporter;

import com.velrator.logging.VelratorLoggingPlugin;
import com.velrator.logging.internal.ILoggingPreferenceConstants;
import com.velrator.logging.internal.LoggingUtils;
import com.velrator.logging.internal.ui.Messages;
import com.velrator.logging.internal.ui.Trace;
import com.velrator.logging.reporter.IVelratorDataReporter;
import com.velrator.myrenesas.IMyVelrator;
import com.velrator.myrenesas.MyVelratorException;
import com.velrator.utils.xml.oss.XmlProcessorFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Singleton that buffers usage settings per project in memory, writes them to
 * "<type>_<projectId>.set" XML files in the support area, and posts them to the server.
 */
public class ReportingLibrary
{
    ///////// CONSTANTS //////////
    private static final String TOOLNAME = "e2s";

    private static final String SET_INFO_URL = "https://update.vendor.example/userAPI/setinfo";
    
    private static final String VARIABLE_SUPPORT_AREA_LOC = "support_area_loc";

    private static final String USAGE_DATA_STORAGE_FOLDER = "UsageData";

    private static final String KEY_VALUE_LIST_TAG = "ArrayOfKeyValueOfstringstring";

    private static final String KEY_VALUE_TAG = "KeyValueOfstringstring";

    private static final String KEY_TAG = "Key";

    private static final String VALUE_TAG = "Value";

    private static final String DATE_FORMAT = "yyyyMMdd";

    /**
     * When a map already holds 50 projects and a new project arrives, both maps are flushed to
     * files first.
     */
    private static final int MAXIMUM_INMEMORY_DATA = 50;

    /**
     * After each flush, at most 100 ".set" files are kept and the oldest are removed.
     */
    private static final int MAXIMUM_DATA_FILE = 100;

    /**
     * 3 × 60 × 1000 = 180000 ms, used for both the connect and read timeouts.
     */
    private static final int HTTPCONNECT_TIMEOUT = 3 * 60 * 1000; // 3 minutes in milliseconds

    /**
     * Only the exact lowercase "true" enables this. Sent files then stay on disk and are sent
     * again on every sendData().
     */
    private static final boolean PRESERVE_REPORTING_FILES = Boolean.TRUE.toString()
            .equals(System.getProperty(ILoggingPreferenceConstants.KEY_PRESERVE_REPORTING_FILES));

    private static ReportingLibrary dll = null;

    private IMyVelrator fMyVelratorLogin;

    /** Network Connection Setting preference page ID */
    public static final String NETWORK_PREFS_ID = "org.eclipse.core.net"; //$NON-NLS-1$

    /**
     * The list index equals the agreement type value and the prefix of each file name.
     */
    private List<Map<String, Map<String, String>>> userSettings; // index: [0] default project, [1] workspace project

    private boolean forceDisableTransmit = false;

    private IPath dataStorageLocation;

    private SecureStorageAccessor secureStorageAccessor;

    private final Object lockObject = new Object();

    /**
     * If the support area cannot be resolved, dataStorageLocation stays null and writing, sending
     * and clearing files do nothing.
     */
    public ReportingLibrary() {
        try {
            // Initialize the storage folder location for usage data
            String supportArea = VariablesPlugin.getDefault().getStringVariableManager()
                    .getDynamicVariable(VARIABLE_SUPPORT_AREA_LOC).getValue(null);
            if (supportArea != null) {
                dataStorageLocation = new Path(supportArea).append(USAGE_DATA_STORAGE_FOLDER);
            }
        } catch (CoreException e) {
            VelratorLoggingPlugin.logException("Error getting e2 studio support area", e);
        }
        secureStorageAccessor = new SecureStorageAccessor();
    }

    /**
     * Gets the instance.
     *
     * @return Returns the instance.
     */
    public static synchronized ReportingLibrary getInstance()
    {
        if (dll == null) {
            dll = new ReportingLibrary();
        }
        return dll;
    }

    /**
     * Sets the My Velrator login service
     *
     * @param myVelratorLoginService MyVelrator login service
     */
    public void setMyVelratorService(IMyVelrator myVelratorLoginService) {
        fMyVelratorLogin = myVelratorLoginService;
    }

    /**
     * Prepares reporting libraries. If the required settings are not complete, this function opens the dialog box.
     *
     * @return If it's ready, <code>true</code>, otherwise <code>false</code>.
     */
    protected boolean startupDLL() {
        Trace.debug(Trace.DEBUG_VELRATOR_REPORTING_LIBRARY, "ReportingLibrary", "startupDLL(): START");
        // Initialize the reporting library.
        boolean retVal = false;
        if (initialize()) {
            // Check the agreement
            if (internalPrivacyAgreed()) {
                // If user has already agreed with the previous Privacy policy but the Privacy is changed,
                // display information that people can set to agree or not agree to share data
                if (fMyVelratorLogin.isReportingAgreementRequired()) { // with updated privacy policy
                    // The notice is shown before the login prompt so the user reads it first;
                    // syncExec blocks until it is closed.
                    showUpdatedPrivacyPolicyDataCollectionInfoDialog();
                    retVal = myVelratorLogin(true);
                } else {
                    retVal = myVelratorLogin(false); // without prompt
                }
            } else {
                // Open the dialog box.
                retVal = myVelratorLogin(true); // with prompt
            }
        }
        // Agreement is checked again after login because the login dialog can change it.
        if (retVal && internalPrivacyAgreed()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Displays the MyVelrator login dialog
     *
     * @param forcePrompt
     *            true to display the login dialog, false to login with
     *            cached credentials
     */
    private boolean myVelratorLogin(boolean forcePrompt)
    {
        AtomicBoolean isLoggedIn = new AtomicBoolean(false);
        // syncExec runs on the UI thread and blocks until it finishes. The AtomicBoolean carries
        // the result out of the lambda.
        Display.getDefault().syncExec(() -> {
            Shell shell = Display.getDefault().getActiveShell();
            try
            {
                IStatus loginStat = fMyVelratorLogin.login(shell, forcePrompt);
                if (loginStat.getSeverity() == IStatus.OK) {
                    isLoggedIn.set(true);
                    writeLogin();
                }
            }
            catch (MyVelratorException e)
            {
                VelratorLoggingPlugin.logException(e.getExceptionType().getErrorMessage(), e);
            }
            catch (InterruptedException e) {
                VelratorLoggingPlugin.logException("Login cancelled", e);
            }
        });
        return isLoggedIn.get();
    }

    private void writeLogin() {
        // A new SimpleDateFormat is made per call because the class is not thread-safe.
        // Compression is off, the job is asynchronous, and the privacy check is skipped. Being
        // logged in and not stopped are still required.
        sendRawDataInternal("s_" + TOOLNAME, "Login," + new SimpleDateFormat(DATE_FORMAT).format(new Date()), false, true, true);
    }

    public boolean privacyAgreed() {
        // Both conditions are needed: reporting must be enabled and no re-agreement to an updated
        // policy may be pending.
        if (internalPrivacyAgreed() && !fMyVelratorLogin.isReportingAgreementRequired()) { // with updated privacy policy
            return true;
        }
        return false;
    }

    private boolean internalPrivacyAgreed()
    {
        boolean agreement = isReportingEnabled();
        Trace.debug(Trace.DEBUG_VELRATOR_REPORTING_LIBRARY, "ReportingLibrary", String.format("privacyAgreed(): agr=%b", agreement));
        return agreement;
    }

    private boolean isReportingEnabled()
    {
        try {
            return fMyVelratorLogin.isReportingEnabled();
        } catch (MyVelratorException e) {
            VelratorLoggingPlugin.logException("Error checking reporting enabled", e);
            return false;
        }
    }

    /**
     * Shows a dialog to inform users about the privacy policy updates
     */
    private void showUpdatedPrivacyPolicyDataCollectionInfoDialog()
    {
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            MessageDialog.openInformation(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                    Messages.VelratorLoggingPreferencesPage_Reporting_Settings,
                    Messages.VelratorLoggingPreferencesPage_Reporting_UpdatedPrivacyPolicy);
        });
    }

    /**
     * Initialize the reporting library.
     *
     * @return If it's ready, <code>true</code>, otherwise <code>false</code>.
     */
    public boolean initialize()
    {
        Trace.debug(Trace.DEBUG_VELRATOR_REPORTING_LIBRARY, "ReportingLibrary", "initialize()");
        // Every other method uses the login service without a null check, so setMyVelratorService
        // must be called before this.
        if (fMyVelratorLogin == null) {
            Trace.debug(Trace.DEBUG_VELRATOR_REPORTING_LIBRARY, "ReportingLibrary", "initialize() failed: My Velrator Login service null");
            VelratorLoggingPlugin.logException("Reporting library failed to initialize; My Velrator Login service null", null);
            return false;
        }
        forceDisableTransmit = false;
        synchronized (lockObject) {
            // Each call replaces both maps, discarding data not yet written to files.
            userSettings = new ArrayList<>();
            userSettings.add(new HashMap<>()); // for Default project
            userSettings.add(new HashMap<>()); // for Workspace
        }
        return true;
    }

    /**
     * Attempts to display the login dialog; called from Properties page
     *
     * @return true if the login succeeded
     */
    public boolean loginWithDialog()
    {
        Trace.debug(Trace.DEBUG_VELRATOR_REPORTING_LIBRARY, "ReportingLibrary", "loginWithDialog()");
        return myVelratorLogin(true);
    }

    public void setUserSettings(IVelratorDataReporter.AgreementType agreementType, IProject project, String mainKey, String subKey, String itemKey, String data)
    {
        Trace.debug(Trace.DEBUG_VELRATOR_REPORTING_LIBRARY, "ReportingLibrary", "setUserSettings()");
        // The ID becomes part of a file name. Cleanup and pruning only recognise names made of
        // letters, digits and hyphens after the prefix.
        String projectID = LoggingUtils.getProjectId(project).toString();

        // get the prefix and save data to memory
        int agreementTypeNumber = agreementType.getValue();
        synchronized (lockObject) {
            // The agreement type's value is both the list index and the file-name prefix, so it
            // must be 0 or 1; any other value throws IndexOutOfBoundsException here.
            setUserSettings(projectID, mainKey, subKey, itemKey, data, String.valueOf(agreementTypeNumber),
                    userSettings.get(agreementTypeNumber));
        }
    }

    private void setUserSettings(String projectId, String mainKey, String subKey, String itemKey, String data,
            String prefix, Map<String, Map<String, String>> userSetting) {
        Trace.debug(Trace.DEBUG_VELRATOR_REPORTING_LIBRARY, "ReportingLibrary", "setUserSettings()");

        // Null or blank keys and null data are dropped silently; empty or blank data is kept.
        if (!isKeyValid(mainKey) || !isKeyValid(subKey) || !isKeyValid(itemKey) || data == null) {
            // Exclude the invalid key
            return;
        }

        // If the data file is not already in memory, load from the file and put to the memory
        if (!userSetting.containsKey(projectId)) {

            // Before loading the file to the memory, if there is the maximum number of data in memory, write them to the file
            if (userSetting.size() >= MAXIMUM_INMEMORY_DATA) {
                // The flush covers both maps, not only this one, and removes every entry it
                // writes. Entries whose file could not be written stay in memory, so the map can
                // still hold 50 or more.
                writeUserSettingsToFile();
            }
            // An existing file for this project is loaded first, so new keys merge with stored
            // ones instead of replacing the whole file on the next write.
            userSetting.put(projectId, readUserSettings(prefix, projectId));
        }

        // Insert (or overwrite) the data with the key
        String key = mainKey + "," + subKey + "," + itemKey;
        userSetting.get(projectId).put(key, data);
    }

    private boolean isKeyValid(String key)
    {
        if (key == null || key.isBlank()) {
            return false;
        }
        return true;
    }

    /**
     * Reads a data file corresponding to the specified prefix and project ID, and reflects the contents.
     *
     * @param prefix data type (0:project, 1:workspace)
     * @param projectId project ID
     */
    private Map<String, String> readUserSettings(String prefix, String projectId)
    {
        // Without a storage location there is no file to read, and the data stays in memory.
        if (dataStorageLocation == null) {
            return new HashMap<>();
        }
        // For example, prefix "0" and ID "abc" give "0_abc.set".
        IPath filePath = dataStorageLocation.append(prefix + "_" + projectId).addFileExtension("set"); //$NON-NLS-1$
        if (filePath.toFile().isFile()) {
            return readXmlFile(filePath);
        }
        return new HashMap<>();
    }

    /**
     * Reads XML file and obtain key-value pairs
     *
     * @param filePath  file path to a XML file
     *
     * @return  data retrieved from the XML file
     */
    private Map<String, String> readXmlFile(IPath filePath)
    {
        Map<String, String> result = new HashMap<>();
        try (InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(filePath.toFile()), StandardCharsets.UTF_8))
        {
            DocumentBuilder bld = XmlProcessorFactory.createDocumentBuilderFactoryWithErrorOnDOCTYPE().newDocumentBuilder();
            Document doc = bld.parse(new InputSource(inputStreamReader));

            Element rootElement = doc.getDocumentElement();
            // Any other root element yields an empty map and leaves the file in place.
            if(KEY_VALUE_LIST_TAG.equals(rootElement.getNodeName())) {

                NodeList keyValueList = rootElement.getChildNodes();
                // Loop through all KeyValueOfStringString tag
                for (int i = 0; i < keyValueList.getLength(); i++) {
                    readKeyValueNode(keyValueList.item(i), result);
                }
            }
        } catch (SAXException | IOException | ParserConfigurationException e) {
            VelratorLoggingPlugin.logException("Error reading XML file", e);
            // To avoid the same error later, try to remove the file causing the error.
            // This is not critical work, so only write the exception to the log.
            removeDataFile(filePath);
        }
        return result;
    }

    private void removeDataFile(IPath filePath) {
        try {
            Files.delete(filePath.toPath());
        } catch (IOException e) {
            ILog.of(ReportingLibrary.class).error("Error removing usage data file", e);
        }
    }

    /**
     * Reads a key and a value from KeyValueOfStringString node
     *
     * @param keyValueNode
     *            XML node retrieved from a XML file
     * @param nodeContent
     *            key-value pairs which are read from the node
     */
    private void readKeyValueNode(Node keyValueNode, Map<String, String> nodeContent) {
        // Whitespace text nodes between elements fail this name check and are skipped.
        if (KEY_VALUE_TAG.equals(keyValueNode.getNodeName())) {
            NodeList nodeList = keyValueNode.getChildNodes();
            String key = ""; //$NON-NLS-1$
            String value = ""; //$NON-NLS-1$
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (KEY_TAG.equals(node.getNodeName())) {
                    key = node.getTextContent();
                } else if (VALUE_TAG.equals(node.getNodeName())) {
                    value = node.getTextContent();
                }
                // This check runs inside the loop, so a pair is stored as soon as both parts are
                // seen. A blank key or value is never read back, even though setUserSettings
                // accepts blank data.
                if (!key.isBlank() && !value.isBlank()) {
                    nodeContent.put(key, value);
                }
            }
        }
    }

    public void stopCommunications()
    {
        Trace.debug(Trace.DEBUG_VELRATOR_REPORTING_LIBRARY, "ReportingLibrary", "stopCommunications()");
        // The flag is set before clearing so that sending stops, and it stays set until the next
        // initialize().
        forceDisableTransmit = true;
        clearData();
    }

    private void clearData() {
        synchronized (lockObject) {
            // Remove the data in memory
            for (Map<String, Map<String, String>> userSetting : userSettings) {
                userSetting.clear();
            }
            // Remove the data files and the folder
            if (dataStorageLocation != null && dataStorageLocation.toFile().isDirectory()) {
                // Only files named like "0_<id>.set" or "1_<id>.set" are deleted. If any other
                // file remains, deleting the folder below fails and is only logged.
                List.of(dataStorageLocation.toFile().listFiles()).stream()
                        .filter(file -> file.isFile() && file.getName().matches("^[01]_[0-9a-zA-Z-]+\\.set")) //$NON-NLS-1$
                        .forEach(File::delete); // Remove the file
                try {
                    Files.delete(dataStorageLocation.toFile().toPath()); // Remove the folder
                } catch (IOException e) {
                    VelratorLoggingPlugin.logException("Error deleting usage data storage area", e);
                }
            }
        }
    }

    /**
     * Writes the data in the memory to the file and sends all files to the server.
     */
    public void sendData()
    {
        Trace.debug(Trace.DEBUG_VELRATOR_REPORTING_LIBRARY, "ReportingLibrary", "sendData()");
        // Writing and sending under one lock keeps setters from adding entries between the flush
        // and the send.
        synchronized (lockObject) {
            // Write the data in the memory to files
            writeUserSettingsToFile();
            // Send data of all files to the server
            sendUserSettings();
        }
    }

    /**
     * Writes the data from the memory to files and empties the memory.
     */
    private void writeUserSettingsToFile() {
        if (dataStorageLocation == null) {
            return;
        }
        if (!dataStorageLocation.toFile().exists()) {
            // Create the destination folder for usage data if not exists
            try {
                Files.createDirectories(dataStorageLocation.toFile().toPath());
            } catch (IOException e) {
                VelratorLoggingPlugin.logException("Error creating usage data storage area", e);
            }
        }
        if (!dataStorageLocation.toFile().isDirectory()) {
            return;
        }
        // The index doubles as the file prefix, matching the agreement type value.
        for (int i = 0; i < userSettings.size(); i++) {
            writeUserSettingsToFile(String.valueOf(i), userSettings.get(i));
        }

        // Pruning runs after every flush, whether or not anything was written.
        removeOldDataFiles();
    }

    /**
     * Writes the data in the memory to a file.
     *
     * @param prefix Prefix of file name
     * @param settings Data to write
     */
    private void writeUserSettingsToFile(String prefix, Map<String, Map<String, String>> settings) {
        // Iterate over a copy because written entries are removed from the map inside the loop
        for (Map.Entry<String, Map<String, String>> entry : new HashMap<String, Map<String, String>>(settings).entrySet()) { // copy
            IPath filePath = dataStorageLocation.append(prefix + "_" + entry.getKey()).addFileExtension("set"); //$NON-NLS-1$
            // If a directory has this name, the entry is skipped and stays in memory.
            if (!filePath.toFile().isDirectory()) {
                if (writeXmlFile(entry.getValue(), filePath)) {
                    // Only entries written successfully leave memory; failed ones are tried again
                    // on the next flush.
                    settings.remove(entry.getKey());  // remove key
                }
            }
        }
    }

    /**
     * Create XML file from a map object
     *
     * @param object data to be written to the file
     * @param filePath file path to output the file.
     * @return  true if write successfully
     */
    private boolean writeXmlFile(Map<String, String> object, IPath filePath) {
        // This truncates any existing file. That is safe because the in-memory map already holds
        // the file's earlier contents, loaded in setUserSettings.
        try (OutputStream os = new FileOutputStream(filePath.toFile())) {
            XMLStreamWriter xmlw = XMLOutputFactory.newFactory().createXMLStreamWriter(os, StandardCharsets.UTF_8.name());
            xmlw.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0"); //$NON-NLS-1$
            xmlw.writeStartElement(KEY_VALUE_LIST_TAG);
            xmlw.writeAttribute("xmlns:i", "http://www.w3.org/2001/XMLSchema-instance"); //$NON-NLS-1$ //$NON-NLS-2$
            xmlw.writeAttribute("xmlns", "http://schemas.microsoft.com/2003/10/Serialization/Arrays"); //$NON-NLS-1$ //$NON-NLS-2$
            for (Map.Entry<String, String> entry : object.entrySet()) {
                xmlw.writeStartElement(KEY_VALUE_TAG);
                xmlw.writeStartElement(KEY_TAG);
                xmlw.writeCharacters(entry.getKey());
                xmlw.writeEndElement();
                xmlw.writeStartElement(VALUE_TAG);
                xmlw.writeCharacters(entry.getValue());
                xmlw.writeEndElement();
                xmlw.writeEndElement();
            }
            xmlw.writeEndElement();
            xmlw.writeEndDocument();
            // The writer is never closed, so this flush is what pushes buffered XML into the
            // stream before the stream is closed.
            xmlw.flush();
            return true;
        } catch (IOException | XMLStreamException e) {
            VelratorLoggingPlugin.logException("Error writing XML file", e);
            return false;
        }
    }

    /**
     * Removes old data files which exceed the number of sent data to keep
     */
    private void removeOldDataFiles() {
        List<File> files = List.of(dataStorageLocation.toFile().listFiles()).stream()
                .filter(file -> file.isFile() && file.getName().matches("^[01]_[0-9a-zA-Z-]+\\.set")) //$NON-NLS-1$
                .collect(Collectors.toList());
        // For example, 130 matching files are sorted oldest first and the first 30 are deleted,
        // leaving 100.
        if (files.size() > MAXIMUM_DATA_FILE) {
            // First, sort the saved files from oldest to newest
            files.sort((File f1, File f2) -> {
                FileTime time1 = getLastModifiedTime(f1);
                FileTime time2 = getLastModifiedTime(f2);
                // Files whose time cannot be read sort last, so they are deleted only after every
                // dated file.
                return compareFileTime(time1, time2);
            });
            // Remove the oldest files that exceed the number of data to keep
            for (int i = 0; i < files.size() - MAXIMUM_DATA_FILE; i++) {
                try {
                    Files.delete(files.get(i).toPath());
                } catch (IOException e) {
                    VelratorLoggingPlugin.logException("Error removing old usage data file", e);
                }
            }
        }
    }

    /**
     * Reads a file object's last modified time.
     *
     * @param file the file object to be read
     *
     * @return  the FileTime of this file object's last modified time
     */
    private FileTime getLastModifiedTime(File file) {
        try {
            return Files.getLastModifiedTime(file.toPath());
        } catch (IOException e) {
            VelratorLoggingPlugin.logException("Error checking usage data file last modified time", e);
            return null;
        }
    }

    /**
     * Compares 2 fileTime objects. FileTime objects may be null.
     *
     * @param time1 the fileTime object one
     * @param time2 the fileTime object two
     * @return  the value 0 if the compared both objects are null;
     *          the value 1 if the compared fileTime of object1 is null<br>
     *          the value -1 if the compared fileTime of object2 is null<br>
     *          the value of comparison result between time1 and time2 if both objects are not null.
     */
    private int compareFileTime(FileTime time1, FileTime time2) {
        if (time1 != null && time2 != null) {
            return time1.compareTo(time2);
        }
        if (time1 == null && time2 == null) {
            return 0;
        }
        // A time that can be read sorts before one that cannot.
        return (time1 != null) ? -1 : 1;
    }

    /**
     * Send the user settings to the server.
     */
    private void sendUserSettings()
    {
        if (dataStorageLocation == null || !dataStorageLocation.toFile().isDirectory()) {
            return;
        }
        // Every entry in the folder is visited, but sendUserSettings(File) accepts only names
        // ending in ".set" that contain an underscore.
        for (File file : dataStorageLocation.toFile().listFiles()) {
            if (forceDisableTransmit) {
                // If a forced stop is required, the remaining files are not sent and the process ends.
                return;
            }
            // Once the data of the file has been handed off for sending, the file is deleted
            // so as not to resend the file multiple times.
            if (file.isFile() && sendUserSettings(file) && !PRESERVE_REPORTING_FILES) {
                try {
                    Files.delete(file.toPath());
                } catch (IOException e) {
                    VelratorLoggingPlugin.logException("Error removing sent usage data file", e);
                }
            }
        }
    }

    /**
     * Send a data file created at a specific date.
     *
     * @param settingFile usage data file to be sent
     */
    private boolean sendUserSettings(File settingFile)
    {
        String fileName = settingFile.getName();
        if (fileName.endsWith(".set")) { //$NON-NLS-1$
            // Four characters is the length of ".set".
            fileName = fileName.substring(0, fileName.length() - 4); // exclude file extension
            // The limit of 2 keeps underscores inside the project ID. For example "0_ab_c.set"
            // gives ["0", "ab_c"] and the API type "0_e2s_ab_c_" followed by today's yyyyMMdd
            // date.
            String[] nameParts = fileName.split("_", 2); // split the file name into data type and Project ID
            if (nameParts.length == 2) { // normal file name is made
                // The date is the day of sending, not the day the data was collected.
                String apiType = String.format("%s_%s_%s_%s", nameParts[0], TOOLNAME, nameParts[1], //$NON-NLS-1$
                        new SimpleDateFormat(DATE_FORMAT).format(new Date())); // APItype made from the file name and the current date
                try {
                    // Read the file and send the data.
                    return sendRawDataAsync(apiType, Files.readString(settingFile.toPath()), true);
                } catch (IOException e) {
                    VelratorLoggingPlugin.logException("Error reading usage data file", e);
                }
            }
        }
        return false;
    }

    private boolean sendRawDataAsync(String apiType, String data, boolean compress) {
        return sendRawDataInternal(apiType, data, compress, true, false);
    }

    /**
     * Send a data file created at a specific date.
     *
     * @param apiType API type corresponding to the sending data
     * @param data usage data to send
     * @param compress Compression switch
     * @param async If true, sending is performed asynchronously. If false, the data is sent in a synchronous process.
     * @param uncheckPrivacy If false, the presence or absence of the consent is checked. If true, the check is omitted.
     *                       (Note: If uncheckPrivacy == true, async == false must be possible; async should usually be true.)
     * @return true if sending is complete.
     */
    private boolean sendRawDataInternal(String apiType, String data, boolean compress, boolean async, boolean uncheckPrivacy) {
        try {
            // Check whether data sending is required and whether the data sending is in progress.
            if (apiType == null || apiType.isBlank() || !isDataSendingAllowed(uncheckPrivacy)) {
                return false;
            }
            // Retrieve sending data with a format.
            String sendingData = fMyVelratorLogin.getReportingContent(apiType, data, compress);
            // Actual data sending
            uploadValues(SET_INFO_URL, sendingData, async);
            // True means the data was handed off. With async, upload errors are only logged by the
            // job.
            return true;
        } catch (Exception e) {
            VelratorLoggingPlugin.logException("Error sending data", e);
        }
        return false;
    }

    /**
     * Check whether the data sending is allowed.
     *
     * @param uncheckPrivacy If false, the presence or absence of the consent is checked. If true, the check is omitted.
     * @return true if sending is allowed.
     */
    private boolean isDataSendingAllowed(boolean uncheckPrivacy) throws MyVelratorException {
        // Communications cannot be sent in the following cases
        return !(forceDisableTransmit // if the sending stop is indicated
                || !fMyVelratorLogin.isLoggedIn() // if not login yet
                || (!uncheckPrivacy && !privacyAgreed())); // if not agree the privacy policy (If uncheckPrivacy, this condition is ignored.)
    }

    /**
     * Upload the usage data. This process can be executed synchronously or asynchronously.
     *
     * @param  url  URL to receive usage data
     * @param  values  usage data to send
     * @param  async If true, sending is performed asynchronously. If false, the data is sent in a synchronous process.
     */
    private void uploadValues(String url, String values, boolean async) throws IOException
    {
        if (async) {
            Job job = new Job("Data sending job") //$NON-NLS-1$
            {
                @Override
                protected IStatus run(IProgressMonitor monitor)
                {
                    try {
                        doUploadValues(url, values);
                    } catch (IOException e) {
                        VelratorLoggingPlugin.logException("Error sending data to server", e);
                    }
                    // The job reports OK even on failure, so errors appear only in the log.
                    return Status.OK_STATUS;
                }
            };
            // A system job is not shown in the progress UI.
            job.setSystem(true);
            job.schedule();
        } else {
            doUploadValues(url, values);
        }
    }

    /**
     * Upload the usage data.
     *
     * @param  url  URL to receive usage data
     * @param  values  usage data to send
     */
    private void doUploadValues(String url, String values) throws IOException
    {
        Trace.debug(Trace.DEBUG_VELRATOR_REPORTING_LIBRARY, "ReportingLibrary", String.format("doUploadValues(): values = %s", values));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST"); //$NON-NLS-1$

            connection.setInstanceFollowRedirects(true);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(HTTPCONNECT_TIMEOUT);
            connection.setReadTimeout(HTTPCONNECT_TIMEOUT);

            connection.setDoOutput(true);
            try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {

                // writeBytes keeps only the low byte of each char, so the content must be ASCII to
                // arrive unchanged.
                wr.writeBytes(values);
                wr.flush();
            }
            // Reading the response code completes the exchange. The status is only traced and
            // never checked.
            Trace.debug(Trace.DEBUG_VELRATOR_REPORTING_LIBRARY, "ReportingLibrary", String.format("doUploadValues(): response = %s %s", connection.getResponseCode(), connection.getResponseMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void shutdown()
    {
        Trace.debug(Trace.DEBUG_VELRATOR_REPORTING_LIBRARY, "ReportingLibrary", "shutdown()");
        // Pending data is written and sent before the agreement and logout records.
        sendData();
        terminate();
    }

    private void terminate()
    {
        String agreementId = secureStorageAccessor.getAgreementId();
        // The agreement record is sent only when an agreement ID is stored.
        if (!agreementId.isBlank()) {
            String agreementSelection = isReportingEnabled() ? "True" : "False";
            // This goes through the privacy check, so it only leaves while reporting is enabled.
            // The selection appears twice, as in "<id>,True,True".
            sendRawDataAsync("a_" + TOOLNAME, agreementId + "," + agreementSelection + "," + agreementSelection, false);
        }
        // Logout also passes the privacy check, so it is not sent unless reporting is agreed.
        sendRawDataAsync("s_" + TOOLNAME, "Logout," + new SimpleDateFormat(DATE_FORMAT).format(new Date()), false);
    }
}
