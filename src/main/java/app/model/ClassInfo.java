/*
 * Holds a class's id, name and teacher, plus an int status that stays 0 until setStatus changes
 * it.
 */
package app.model;

public class ClassInfo {
    public String id;
    public String name;
    public String teacher;
    public int status;

    public ClassInfo(String id, String name, String teacher) {
        this.id = id;
        this.name = name;
        this.teacher = teacher;
    }

    public String getName() {
        return name;
    }

    public String getTeacher() {
        return teacher;
    }

    public String getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
