package com.ixleria.core.facade;

import com.ixleria.common.rest.CoreRestClient;
import com.ixleria.common.rest.RestException;
import com.ixleria.core.user.User;

import java.util.List;

/**
 * User operations over core services.
 */
public class UserFacade {

    /**
     * Deletes the users one by one; stops at the first failure.
     */
    public static void deleteUsers(List<User> users) throws RestException {
        // Users deleted before a failure stay deleted. A null list throws before any call is made.
        for (User user : users) {
            CoreRestClient.getInstance().deleteUser(user.getId());
        }
    }
}
