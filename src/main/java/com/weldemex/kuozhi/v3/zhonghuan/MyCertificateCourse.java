/*
 * Holds one certificate course from the allCertificationCourses response, which MyStudyActivity
 * parses into an array of these through a Gson TypeToken and MyStudyAdapter binds to one row each.
 * The class exposes only getters, so the values come from parsing, and each field name is the key
 * being read. Some getters are spelled differently from their fields (getCerfiticationName,
 * getLearnedLessionCount) and must be called under those names. The int flags are read by the
 * adapter as 1 for set and 0 for unset.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

public class MyCertificateCourse {
    public int getIsAllLessonsFinished() {
        return isAllLessonsFinished;
    }

    /**
     * In the makeup status, a value of 1 makes the adapter judge the exam and real-name results
     * instead of showing the make-up-in-progress label.
     */
    private int isAllLessonsFinished;

    public double getLearnedHours() {
        return learnedHours;
    }

    private double learnedHours;

    public double getTotalHours() {
        return totalHours;
    }

    /**
     * The adapter computes progress as learnedHours / totalHours * 100. For example, 3 of 8 gives
     * 37.5, shown as 37. A value of 0 here yields Infinity, or NaN when learnedHours is also 0.
     */
    private double totalHours;

    public int getIsRevoked() {
        return isRevoked;
    }

    /**
     * The adapter checks this flag (1 shows the revoked label) only after the offline-completion
     * flag.
     */
    private int isRevoked;

    public int getIsCompletedOffline() {
        return isCompletedOffline;
    }

    /**
     * A value of 1 wins over every other status in the adapter and also blocks opening the course
     * page on click.
     */
    private int isCompletedOffline;

    public int getIsTestpaperPassed() {
        return isTestpaperPassed;
    }

    /**
     * A value of 0 under the finished or makeup status shows the failed-exam label. This check
     * comes before the isCompleted check.
     */
    private int isTestpaperPassed;

    public int getIsCompleted() {
        return isCompleted;
    }

    /**
     * A value of 0 shows the not-verified label, but only once the exam is passed.
     */
    private int isCompleted;

    public boolean isBuyable() {
        return buyable;
    }

    /**
     * Shown as-is in the row's length-of-schooling text.
     */
    private String certificationType;

    private String makeupDeadline;

    private String makeupLeftDays;

    private float learnedLessonCount;

    private float totalLessonCount;

    private boolean buyable;

    public String getCurrentLoopTime() {
        return currentLoopTime;
    }

    /**
     * Appended unchanged as the currentLoopTime parameter of the course page address.
     */
    private String currentLoopTime;

    public int getCourseId() {
        return courseId;
    }

    /**
     * Formatted into the course page path as main#/course/<id>.
     */
    private int courseId;

    public int getCertifitaionId() {
        return certifitaionId;
    }

    private int certifitaionId;

    public int getPartIndex() {
        return partIndex;
    }

    private int partIndex;

    public String getCourseName() {
        return courseName;
    }

    private String courseName;

    public String getPrice() {
        return price;
    }

    private String price;

    public String getStartTime() {
        return startTime;
    }

    private String startTime;

    public String getDeadline() {
        return deadline;
    }

    /**
     * The row shows startTime and deadline joined by a tilde.
     */
    private String deadline;

    public String getCerfiticationName() {
        return certificationName;
    }

    /**
     * Shown after the from-certificate prefix in the row.
     */
    private String certificationName;

    public MyCertificateCourseStatus getLearningStatus() {
        return learningStatus;
    }

    /**
     * When this is null, the adapter hides the status label, unless the offline or revoked flag
     * already chose one.
     */
    private MyCertificateCourseStatus learningStatus;

    public String getSmallPictureUrl() {
        return smallPictureUrl;
    }

    private String smallPictureUrl;

    public String getMiddlePictureUrl() {
        return middlePictureUrl;
    }

    private String middlePictureUrl;

    public String getLargePictureUrl() {
        return largePictureUrl;
    }

    private String largePictureUrl;

    public String getSmallPicture() {
        return smallPicture;
    }

    private String smallPicture;

    public String getMiddlePicture() {
        return middlePicture;
    }

    /**
     * This is the picture the adapter displays; middlePictureUrl is not used there. A null value
     * falls back to the default picture.
     */
    private String middlePicture;

    public String getLargePicture() {
        return largePicture;
    }

    private String largePicture;

    public String getLeftDays() {
        return leftDays;
    }

    private String leftDays;

    public String getCertificationType() {
        return certificationType;
    }


    public String getMakeupDeadline() {
        return makeupDeadline;
    }

    public String getMakeupLeftDays() {
        return makeupLeftDays;
    }

    public float getLearnedLessionCount() {
        return learnedLessonCount;
    }

    public float getTotalLessionCount() {
        return totalLessonCount;
    }

}
