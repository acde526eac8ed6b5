/*
 * Stand-in for the host product's support_area_loc variable: it resolves to this bundle's
 * state location.
 */
package com.velrator.myrenesas.internal;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;
import org.osgi.framework.FrameworkUtil;

/**
 * Resolves the support area folder.
 */
public class SupportAreaResolver implements IDynamicVariableResolver {

	@Override
	public String resolveValue(IDynamicVariable variable, String argument) {
		return Platform.getStateLocation(FrameworkUtil.getBundle(SupportAreaResolver.class)).toOSString();
	}
}
