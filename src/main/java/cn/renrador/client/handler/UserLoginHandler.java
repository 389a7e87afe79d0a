/*
 * Specialises the object handler so a login response is parsed into a UserObject and passed
 * through the parent's error and status check.
 */
package cn.renrador.client.handler;

import cn.renrador.model.UserObject;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public abstract class UserLoginHandler<C> extends GetObjectHandler<UserObject, C> {

    public UserLoginHandler(C target) {
        super(target);
    }

    @Override
    protected Type getObjectType() {
        return new TypeToken<UserObject>() {
        }.getType();
    }
}
