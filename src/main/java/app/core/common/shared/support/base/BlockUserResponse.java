/*
 * Gson model of the block-list answer: the code stays a string, and each msg entry becomes a
 * BlockedUser with id, name and picture URL. A key missing from the JSON leaves its field null, so
 * getUsers can return null.
 */
package app.core.common.shared.support.base;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The block-list answer: {"code": "200", "msg": [blocked user, ...]}.
 */
public class BlockUserResponse {
    @SerializedName("code")
    private String code;
    @SerializedName("msg")
    private List<BlockedUser> users;

    public String getCode() {
        return code;
    }

    public List<BlockedUser> getUsers() {
        return users;
    }

    public static class BlockedUser {
        @SerializedName("fb_id")
        private String fbId;
        @SerializedName("username")
        private String username;
        @SerializedName("profile_pic")
        private String profilePic;

        public String getFbId() {
            return fbId;
        }

        public String getUsername() {
            return username;
        }

        public String getProfilePic() {
            return profilePic;
        }
    }
}
