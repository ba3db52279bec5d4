package com.ixleria.server.web.servlet;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.user.Permission;
import com.ixleria.core.user.User;
import com.ixleria.cwf.model.Product;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Lookup of web URL keys to product names, used to decide which paths are access-controlled and
 * who may open them.
 */
public class AccessControlledSection {

    protected static final Logger log = Logger.getLogger(AccessControlledSection.class);

    private HashMap<String, String> weburls= new HashMap<String, String>();
    
    public AccessControlledSection(){
        //The overview and details view urls are registered by default, in addition to the product root contexts.
        weburls.put("overview","overview");
        weburls.put("detailsview","detailsview");
        // If the REST call fails, only "overview" and "detailsview" are registered. Product paths
        // then make fromURI return null and go unchecked.
        try {
            List<Product> products = CoreRestClient.getInstance().getAllProducts();
            for (Product product:products){
                // Products sharing a root context overwrite each other; the last one listed wins.
                weburls.put(product.getRootContext(), product.getProductNameWithoutInstanceName());
            }
        } catch (RestException e) {
            log.error(" ERROR getting products.", e);
        }
    }
    
    /**
     * Returns null for unregistered keys; callers treat null as "not access-controlled".
     */
    public AccessControlledSection fromURI(String uri)
    {
        if (weburls.containsKey(uri) ){
            return this;
        }else {
            return null;
        }
   }

    //This method will check if the logged in user should be able to access an specific product or not
    public Boolean userCanAccess(User u, String instanceName ,String url) {
        if (u.isCoreAdmin()) {
            //we need to check this one first to handle core admins that don't have any permission set since they inherit all.
            return true;
        }else if (url.equals(weburls.get(url)) && u.getDbaVisible() ){
            return true;
        }
        for (Permission p : u.getPermissions()) {
            // Instance name is compared case-insensitively; product name must match exactly.
            if (p.getInstanceName().equalsIgnoreCase(instanceName)) {
                if (p.productNameWithoutInstance().equals(weburls.get(url))){
                    return true;
                }
            }
        }
        return false;
    }
}
