package com.solrevex;

import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.solr.connection.SolrConnectionConfigurator;
import com.solrevex.tools.config.ConfigurationManager;

import java.security.GeneralSecurityException;

/**
 * Entry point for the Solr plugin.
 * 
 */
public class PluginInitSolr {

	static {
		// Runs once on first class load; a failed check aborts class initialization, so none of
		// the plugin entry points can be used.
		verifyInstallation();
	}

	/**
	 * Registers the Solr connection configurator.
	 */
	public static void initPlugin(){
		ConfigurationManager.getInstance().register(new SolrConnectionConfigurator());
	}


	public static void initGui(MainFrame mainframe) {}

	public static void initFinalChecks() {}

	public static void initPluginManager() {}

	public static void verifyInstallation() {
		try {
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitSolr.class,
					PluginInitProfessional.class);
		} catch (GeneralSecurityException e) {
			// Wrapped unchecked because the static initializer calling this method cannot throw
			// checked exceptions.
			throw new RuntimeException(e);
		}
	}

	public static Boolean useExtensionTreeRoot(){
		return false;
	}
}
