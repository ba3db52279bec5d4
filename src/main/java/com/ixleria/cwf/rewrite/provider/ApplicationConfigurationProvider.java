/*
 * Builds the servlet rewrite rules. A core rule forwards one-segment lowercase paths to their .zul
 * pages. Then each product returned by the REST client gets a rule that forwards "/<root
 * context>/<instance>/<default page>" to that product's .zul page, with the instance passed as a
 * query parameter. The builder is returned whether or not the product lookup succeeds.
 */
package com.ixleria.cwf.rewrite.provider;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.cwf.model.Product;

import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.ocpsoft.rewrite.annotation.RewriteConfiguration;
import org.ocpsoft.rewrite.config.Configuration;
import org.ocpsoft.rewrite.config.ConfigurationBuilder;
import org.ocpsoft.rewrite.config.Direction;
import org.ocpsoft.rewrite.config.Log;
import org.ocpsoft.rewrite.servlet.config.Forward;
import org.ocpsoft.rewrite.servlet.config.HttpConfigurationProvider;
import org.ocpsoft.rewrite.servlet.config.Path;

@RewriteConfiguration
public class ApplicationConfigurationProvider extends HttpConfigurationProvider {

	private static final Logger logger = Logger.getLogger(ApplicationConfigurationProvider.class);

	@Override
	public Configuration getConfiguration(final ServletContext context) {

		// Rules go into this builder in order, the core rule first. Under the core rule's pattern,
		// "/dashboard" forwards to "/dashboard.zul". The negative lookbehind rejects a path ending
		// in "zkau", such as "/zkau", so such requests are not forwarded.
		final ConfigurationBuilder rewriteConfigurationBuilder = ConfigurationBuilder.begin();

		//Inbound rewrite rule for core filepaths
		rewriteConfigurationBuilder.addRule()
				.when(Direction.isInbound().and(Path.matches("{filePath}")))
				.perform(Log.message(org.ocpsoft.logging.Logger.Level.INFO,"Appying Inbound rewrite filter:")
						.and(Forward.to("{filePath}.zul")))
				.where("filePath").matches("^/([a-z0-9]+)(?<!zkau|j_spring_security_check)");

		try {

			// Get the list of Products
			List<Product> productList = CoreRestClient.getInstance().getProducts();

			logger.info("Messages.AppConfigProvider.set-rewrite-rules-for-installed-products");
	

			for (Product product : productList) {	
				logger.info("Messages.AppConfigProvider.add-rewrite-rules-for-product");
	
				// Example: root context "/app" and default page "home" make the rule match
				// "/app/east/home" and forward it to "/~./app/home.zul?instance=east".
				String contextPath = product.getRootContext();
				String defaultPage = product.getDefaultPage();
				
				String contextForZKResources = contextPath + "/";
				rewriteConfigurationBuilder.addRule()
					.when(Direction.isInbound().and(Path.matches(contextPath + "/{instanceName}" + "/" + defaultPage)))
					.perform(Log.message(org.ocpsoft.logging.Logger.Level.INFO,"Appying inbound rewrite filter for instance parameters")
							.and(Forward.to("/~." + contextForZKResources + defaultPage + ".zul" + "?instance=" + "{instanceName}")));
	
	
			} // productList loop
	
			return rewriteConfigurationBuilder;
		} catch (RestException exception) {
			// The core rule was added before the try, so it still takes effect when the REST call
			// fails.
			logger.error("Messages.exception-occurred-during-rest-api-call", exception);
			// A failed product lookup yields the core rule alone.
			return rewriteConfigurationBuilder;
		}

	}

	@Override
	public int priority() {
		// This provider reports priority 0 to the rewrite framework.
		return 0;
	}

}
