package app.model;

/**
 * Plain data holder used by both the course list and the activity list. CourseViewModel fills its
 * six slots with course data: type holds the class id, startTime the teacher and url the cpi
 * value. ActiveViewModel stores the fields as named.
 */
public class ActivityItem {
    public String type;
    public String id;
    public String name;
    public String startTime;
    public String picUrl;
    public String url;

    public ActivityItem() {

    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public ActivityItem(String type, String id, String name, String startTime, String picUrl, String url) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.picUrl = picUrl;
        this.url = url;
    }

    /**
     * picUrl, url and startTime stay null with this constructor.
     */
    public ActivityItem(String type, String id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
    }
}
