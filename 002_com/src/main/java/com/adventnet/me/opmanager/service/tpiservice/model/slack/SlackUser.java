package com.adventnet.me.opmanager.service.tpiservice.model.slack;

import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelInterface;

/**
 * A user of the chat workspace, as the chat API lists it: id, real name, whether it is a bot or
 * deleted, and its profile (the 72-pixel image).
 */
public class SlackUser implements TPIModelInterface {
    private String id;
    private String real_name;
    private boolean is_bot;
    private boolean deleted;
    private Profile profile = new Profile();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getReal_name() { return real_name; }
    public void setReal_name(String real_name) { this.real_name = real_name; }
    public boolean getIs_bot() { return is_bot; }
    public void setIs_bot(boolean is_bot) { this.is_bot = is_bot; }
    public boolean getDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public Profile getProfile() { return profile; }

    public static class Profile {
        private String image_72;

        public String getImage_72() { return image_72; }
        public void setImage_72(String image_72) { this.image_72 = image_72; }
    }
}
