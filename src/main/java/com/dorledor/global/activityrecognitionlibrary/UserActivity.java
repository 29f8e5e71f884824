/*
 * Sorts movement into one of five activities using GPS speed, a shaking flag and the speed
 * thresholds of an ActivityRecognizer.Config.
 */
package com.dorledor.global.activityrecognitionlibrary;

public enum UserActivity {
    UNKNOWN, STANDING, WALKING, RUNNING, VEHICLE;

    public static UserActivity getBestMatchingActivity(float currentSpeed, boolean isShaking, ActivityRecognizer.Config config,boolean withGyro) {
        // Speeds are truncated to whole millimetres per second before comparing, and each band's
        // upper bound is inclusive. Example with the defaults: 1.5 m/s becomes 1500, which is at
        // least 100 and at most 1900, so WALKING, or RUNNING if shaking while motion sensing is
        // on.
        int currentSpeedMilliMeters = (int)(currentSpeed * 1000);
        int minSpeedMilliMeters = (int)(config.getMinSpeed() * 1000);
        int maxWalkingSpeedMilliMeters = (int)(config.getMaxWalkingSpeed() * 1000);
        int maxRunningSpeedMilliMeters = (int)(config.getMaxRunningSpeed() * 1000);
        if(withGyro){
            if (currentSpeedMilliMeters < minSpeedMilliMeters)
                return STANDING;
            else if (currentSpeedMilliMeters <= maxWalkingSpeedMilliMeters)
                return isShaking ? RUNNING : WALKING;
            else if (currentSpeedMilliMeters <= maxRunningSpeedMilliMeters)
                return isShaking ? RUNNING : VEHICLE;
            else
                return VEHICLE;
        }
        else {
            if (currentSpeedMilliMeters < minSpeedMilliMeters)
                return STANDING;
            else if (currentSpeedMilliMeters <= maxWalkingSpeedMilliMeters)
                return WALKING;
            else if (currentSpeedMilliMeters <= maxRunningSpeedMilliMeters)
                return RUNNING;
        else
                return VEHICLE;
        }
    }
}
