/*
 * Stand-in for the host product's sign-in service, which is not rebuilt here. It asks the user
 * on a prompted login whether usage data may be shared, keeps the answer in this bundle's
 * preferences and tells com.velrator.logging of a change through EventAdmin.
 */
package com.velrator.myrenesas.internal;

import com.velrator.myrenesas.IMyVelrator;
import com.velrator.myrenesas.MyVelratorException;
import com.velrator.myrenesas.MyVelratorException.ExceptionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Version;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Sign-in service stand-in, registered as an IMyVelrator OSGi service.
 */
@Component(service = IMyVelrator.class)
public class MyVelratorStandIn implements IMyVelrator {

	/** Preference node of this bundle */
	private static final String NODE = "com.velrator.stubs"; //$NON-NLS-1$
	/** Preference key and event property of the user's answer */
	private static final String KEY_REPORTING_ENABLED = "reportingEnabled"; //$NON-NLS-1$
	/** Topic that com.velrator.logging listens to */
	private static final String TOPIC_REPORTING = "com/velrator/myrenesas/imyrenesas/reporting"; //$NON-NLS-1$
	/** System property that stands for an updated privacy policy */
	private static final String PROPERTY_AGREEMENT_REQUIRED = "velrator.stub.agreementRequired"; //$NON-NLS-1$

	/** Posts the consent change */
	@Reference
	private EventAdmin fEventAdmin;
	/** True after a login that returned OK */
	private volatile boolean fLoggedIn = false;
	/** True once the user answered a prompted login since start */
	private volatile boolean fAnswered = false;

	@Override
	public IStatus login(Shell shell, boolean forcePrompt) throws MyVelratorException {
		if (forcePrompt) {
			boolean previous = isReportingEnabled();
			boolean answer = MessageDialog.openQuestion(shell, "Usage data", //$NON-NLS-1$
					"May usage data of this IDE be shared to improve the tools?"); //$NON-NLS-1$
			IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(NODE);
			prefs.putBoolean(KEY_REPORTING_ENABLED, answer);
			try {
				prefs.flush();
				ISecurePreferences node = SecurePreferencesFactory.getDefault().node("VelratorReporting").node(getVersion()); //$NON-NLS-1$
				node.put("agreementId", UUID.randomUUID().toString(), false); //$NON-NLS-1$
				node.flush();
			} catch (BackingStoreException | StorageException | IOException e) {
				throw new MyVelratorException(ExceptionType.STORAGE_FAILED, e);
			}
			fAnswered = true;
			if (answer != previous) {
				fEventAdmin.postEvent(new Event(TOPIC_REPORTING, Map.of(KEY_REPORTING_ENABLED, answer)));
			}
		}
		fLoggedIn = true;
		return Status.OK_STATUS;
	}

	/**
	 * @return The product version as "Major_Minor_Micro", the node that com.velrator.logging reads
	 */
	private static String getVersion() {
		IProduct product = Platform.getProduct();
		if (product != null && product.getDefiningBundle() != null) {
			Version version = product.getDefiningBundle().getVersion();
			return String.format("%d_%d_%d", version.getMajor(), version.getMinor(), version.getMicro()); //$NON-NLS-1$
		}
		return "0_0_0"; //$NON-NLS-1$
	}

	@Override
	public boolean isLoggedIn() {
		return fLoggedIn;
	}

	@Override
	public boolean isReportingEnabled() {
		return InstanceScope.INSTANCE.getNode(NODE).getBoolean(KEY_REPORTING_ENABLED, false);
	}

	@Override
	public boolean isReportingAgreementRequired() {
		return Boolean.getBoolean(PROPERTY_AGREEMENT_REQUIRED) && !fAnswered;
	}

	@Override
	public String getReportingContent(String apiType, String data, boolean compress) {
		String payload = data;
		if (compress) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				gzip.write(data.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			payload = Base64.getEncoder().encodeToString(bytes.toByteArray());
		}
		return "apiType=" + URLEncoder.encode(apiType, StandardCharsets.UTF_8) //$NON-NLS-1$
				+ "&data=" + URLEncoder.encode(payload, StandardCharsets.UTF_8); //$NON-NLS-1$
	}
}
