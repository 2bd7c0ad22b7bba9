package com.dordavia.sling.model.viewmodel;

import java.util.ArrayList;

/**
 * The row of courses the user has started.
 */
public class ActiveCourseViewModel {

    private ArrayList<CourseViewModel> courses;

    public ActiveCourseViewModel(ArrayList<CourseViewModel> courses) {
        this.courses = courses;
    }

    public ArrayList<CourseViewModel> getCourses() {
        return courses;
    }
}
