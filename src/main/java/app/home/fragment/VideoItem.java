/*
 * Plain data for one video, with every field kept as a string, counts and flags included. It is
 * Serializable so the whole item can travel in an Intent extra, which is how ProfileActivity
 * receives it.
 */
package app.home.fragment;

import java.io.Serializable;

/**
 * One video of the feed, as HomeFragment's parser fills it from the API's answer.
 */
public class VideoItem implements Serializable {
    public String id;
    public String fbId;
    public String username;
    public String firstName;
    public String lastName;
    public String profilePic;
    public String verified;
    public String bio;
    public String soundId;
    public String soundName;
    public String soundThumb;
    public String audioMp3;
    public String audioAcc;
    public String likeCount;
    public String commentCount;
    public String liked;
    public String videoUrl;
    public String description;
    public String thumb;
    public String created;
    public String isBlocked;
}
