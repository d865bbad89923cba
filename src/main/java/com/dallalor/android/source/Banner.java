package com.dallalor.android.source;

/**
 * A scheduled home screen banner from the setup.
 */
public class Banner {

    /**
     * Every field starts as "", so a getter returns "" rather than null until a setter stores
     * something; setters keep whatever they are given, null included.
     */
    private String cid = "";
    private String image2x = "";
    private String link = "";
    private String module = "";
    private String type = "";
    /**
     * The schedule fields stay raw text: nothing here parses or checks the dates, times or days,
     * so any format rule belongs to the code that reads a Banner.
     */
    private String startDate = "";
    private String endDate = "";
    private String startTime = "";
    private String endTime = "";
    private String days = "";

    public Banner() {
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getImage2x() {
        return image2x;
    }

    public void setImage2x(String image2x) {
        this.image2x = image2x;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }
}
