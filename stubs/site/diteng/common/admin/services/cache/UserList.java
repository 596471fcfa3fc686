// Stand-in for the platform's user cache: the s_userinfo row of a user code, and its name.
package site.diteng.common.admin.services.cache;

import java.util.Optional;

import org.springframework.stereotype.Component;

import cn.cerc.mis.ado.EntityQuery;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.task.ProducerHandle;

@Component
public class UserList {

    public Optional<UserInfoEntity> get(String userCode) {
        return EntityQuery.findOne(new ProducerHandle(), UserInfoEntity.class, userCode);
    }

    /** The user's name; the code itself for an unknown user. */
    public String getName(String userCode) {
        if (userCode == null || userCode.isEmpty())
            return "";
        return get(userCode).map(UserInfoEntity::getName_).orElse(userCode);
    }
}
