/*
 * Plain holder of three float values named main parameter, kilometer and minute, each 0 until set.
 * The fields are package-private, so code in this package can also read or set them directly
 * without the accessors.
 */
package com.soltanor.driver.model;

public class Price {


    float mainParameter;
    float kilometer;
    float minute;



    public float getMainParameter() {
        return mainParameter;
    }

    public void setMainParameter(float mainParameter) {
        this.mainParameter = mainParameter;
    }

    public float getKilometer() {
        return kilometer;
    }

    public void setKilometer(float kilometer) {
        this.kilometer = kilometer;
    }

    public float getMinute() {
        return minute;
    }

    public void setMinute(float minute) {
        this.minute = minute;
    }
}
