/*
 * Exposes a measurement engine, built into the native library that the constructor loads, to
 * Android code through one Java class. Every public method is native except the three initialize
 * overloads, two convenience overloads and setEventCallback. Control passes through initialize in
 * a fixed order: it attaches the Activity through a ShenaiSdkAndroid instance, registers any event
 * callback from the settings, and then hands the key, secret and settings to initializeNative.
 * Frames, measurement control and results all go through native calls on the same object. Most
 * result and settings types are non-static inner classes, so Java code can create one only through
 * an instance of this class, for example sdk.new RisksFactors().
 */
package ai.peldaria.shenai_sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class ShenAIAndroidSDK {
    public ShenAIAndroidSDK() {
        // Every native method below is bound from this library, so it must load before any of them
        // runs. loadLibrary throws UnsatisfiedLinkError if the library cannot be found. A second
        // construction repeats the call, which the runtime ignores for a name that is already
        // loaded.
        System.loadLibrary("ShenaiSDK");
    }

/**
 * Assigned by attachToActivity on each initialize and, if still null, by setEventCallback. It
 * stays null until one of those runs, and only those Java methods use it.
 */
private ShenaiSdkAndroid shenaiSdk;

    /**
     * Fetches the instance from getSdkInstance on every call instead of reusing the field, then
     * attaches the Activity. Both initialize paths reach this before the native initialization
     * call.
     */
    private void attachToActivity(Activity activity){
        shenaiSdk = ShenaiSdkAndroid.getSdkInstance();
        shenaiSdk.attachToActivity(activity);
    }

    // Wrapper methods for native methods
    public final InitializationResult initialize(Activity activity, String apiKey) {
        // Fills in an empty secret and the default settings, so all three overloads end in the
        // four-argument form. getDefaultInitializationSettings is evaluated as an argument, so
        // that native call runs before any Activity is attached.
        return initialize(activity, apiKey, "", getDefaultInitializationSettings());
    }

    public final InitializationResult initialize(Activity activity, String apiKey, String apiSecret) {
        // Same as the key-only form but with the caller's secret; the settings still come from
        // getDefaultInitializationSettings.
        return initialize(activity, apiKey, apiSecret, getDefaultInitializationSettings());
    }

    public final InitializationResult initialize(Activity activity, String apiKey, String apiSecret, InitializationSettings settings) {
        // Attaching happens before the settings are read, so a null settings argument throws
        // NullPointerException only after the Activity has already been attached.
        attachToActivity(activity);
        // A null eventCallback skips this step, which leaves any callback registered earlier
        // through setEventCallback in place rather than clearing it.
        if (settings.eventCallback != null) {
            shenaiSdk.setEventCallback(settings.eventCallback);
        }
        // The result is whatever InitializationResult the native side returns; OK is the only
        // success constant in that enum.
        return initializeNative(apiKey, apiSecret, settings);
    }

    // Declare native methods
    private native InitializationResult initializeNative(String apiKey, String apiSecret, InitializationSettings initializationSettings);
    public native void deinitialize();
    public native boolean isInitialized();
    public native long getLastProcessedFrameId();
    /**
     * The caller supplies the raw frame bytes together with width, height and a FrameMetadata.
     * FrameMetadata is the one static nested class here, so it can be created with plain new.
     */
    public native boolean handleNextFrame(byte[] buffer, int width, int height, FrameMetadata metadata);
    public native boolean isReadyToStartMeasurement();
    public native void startMeasurement();
    public native void stopMeasurement();
    public native void setScreen(Screen screen);
    /**
     * The period is a boxed Float so that null can be passed, which the no-argument overload below
     * does. getRealtimeMetrics takes a primitive float instead and cannot receive null.
     */
    public native Heartbeat[] getRealtimeHeartbeats(Float timePeriodS);

    /**
     * Convenience method to fetch heartbeats without specifying a time period.
     */
    public final Heartbeat[] getRealtimeHeartbeats() {
        // Routes through the boxed-Float overload with a null period.
        return getRealtimeHeartbeats(null);
    }

    public native MeasurementResults getRealtimeMetrics(float timePeriodS);
    public native MeasurementResults getMeasurementResults();
    public native String getResultAsFhirObservation();

    /**
     * A single abstract method, so a lambda can be passed to sendResultFhirObservation.
     */
    public interface SendResultFhirObservationCallback {
        void onComplete(String error);
    }

    public native void sendResultFhirObservation(String endpoint, SendResultFhirObservationCallback callback);

    /**
     * Convenience method to send the FHIR observation without a completion callback.
     */
    public final void sendResultFhirObservation(String endpoint) {
        // Calls the two-argument native form with a null callback, so the caller gets no
        // completion hook.
        sendResultFhirObservation(endpoint, null);
    }

    public native MeasurementResultsHistory getMeasurementResultsHistory();
    public native RisksFactors getHealthRisksFactors();
    public native void clearHealthRisksFactors();
    public native HealthRisks getHealthRisks();
    /**
     * These four each take a caller-built RisksFactors. Because RisksFactors is an inner class, it
     * comes either from getHealthRisksFactors or from sdk.new RisksFactors().
     */
    public native HealthRisks computeHealthRisks(RisksFactors factors);
    public native HealthRisks getReferenceHealthRisks(RisksFactors factors);
    public native HealthRisks getMinimalHealthRisks(RisksFactors factors);
    public native HealthRisks getMaximalHealthRisks(RisksFactors factors);
    public native void resetMeasurementSession();
    public native int getHeartRate4s();
    public native int getHeartRate10s();
    public native double[] getFullPpgSignal();
    public native float getCurrentSignalQualityMetric();
    public native MeasurementState getMeasurementState();
    public native float getTotalBadSignalSeconds();
    public native float getMeasurementProgressPercentage();
    public native boolean setEnableStartAfterSuccess(boolean enableStartAfterSuccess);
    public native boolean getEnableStartAfterSuccess();
    /**
     * The PDF URL and the PDF bytes each come as a request/get pair. The request methods return
     * nothing, and the matching getter is a separate call.
     */
    public native void requestMeasurementResultsPdfUrl();
    public native String getMeasurementResultsPdfUrl();
    public native void requestMeasurementResultsPdfBytes();
    public native byte[] getMeasurementResultsPdfBytes();
    public native void sendMeasurementResultsPdfToEmail(String email);
    public native void openMeasurementResultsPdfInBrowser();
    public native void setRecordingEnabled(boolean enabled);
    public native boolean getRecordingEnabled();
    public native String getTraceID();
    public native String getMeasurementID();
    public native void setEnableMeasurementsDashboard(boolean enabled);
    public native boolean getEnableMeasurementsDashboard();

    /**
     * Many InitializationSettings fields also have a getter and setter here, such as operating
     * mode, camera mode, precision mode and preset.
     */
    public native void setOperatingMode(OperatingMode mode);
    public native OperatingMode getOperatingMode();
    public native boolean areRequiredModelsDownloaded();
    public native Screen getScreen();
    public native void setLanguage(String language);
    public native CameraError getLastCameraError();
    public native CameraMode getCameraMode();
    public native void setCameraMode(CameraMode cameraMode);
    public native NormalizedFaceBbox getNormalizedFaceBbox();
    public native FaceState getFaceState();
    public native byte[] getFaceTexturePng();
    public native byte[] getSignalQualityMapPng();
    public native CalibrationState getCalibrationState();
    public native boolean getApplyPrecisionModeToBloodPressure();
    public native void setApplyPrecisionModeToBloodPressure(boolean applyPrecisionMode);
    public native double getSbpCalibrationOffset();
    public native double getDbpCalibrationOffset();
    /**
     * Both calibration offsets are set together in one call, but each is read through its own
     * getter.
     */
    public native void setBpCalibrationOffset(double sbpCalibrationOffset, double dbpCalibrationOffset);
    public native double getRelaxedModeConfidenceThreshold();
    public native void setRelaxedModeConfidenceThreshold(double relaxedModeConfidenceThreshold);
    public native PrecisionMode getPrecisionMode();
    public native void setPrecisionMode(PrecisionMode precisionMode);
    public native MeasurementPreset getMeasurementPreset();
    public native void setMeasurementPreset(MeasurementPreset measurementPreset);
    /**
     * There is no matching setter in this class, so the disclaimer flag can only be supplied
     * through InitializationSettings.showDisclaimer.
     */
    public native boolean getShowDisclaimer();
    public native boolean getShowFacePositioningOverlay();
    public native void setShowFacePositioningOverlay(boolean showFacePositioningOverlay);
    public native boolean getEnableCameraSwap();
    public native void setEnableCameraSwap(boolean enableCameraSwap);
    public native boolean getShowFaceMask();
    public native void setShowFaceMask(boolean showFaceMask);
    public native boolean getShowBloodFlow();
    public native void setShowBloodFlow(boolean showBloodFlow);
    public native boolean getIncludeTimestampInPdf();
    public native void setIncludeTimestampInPdf(boolean includeTimestampInPdf);
    public native boolean getShowUserInterface();
    public native void setShowUserInterface(boolean showUserInterface);
    public native boolean getShowVisualWarnings();
    public native void setShowVisualWarnings(boolean showVisualWarnings);
    public native void setCustomMeasurementConfig(CustomMeasurementConfig customMeasurementConfig);
    /**
     * The PDF email subject and body have setters only; nothing in this class reads them back.
     */
    public native void setPdfEmailSubject(String subject);
    public native void setPdfEmailBody(String body);
    /**
     * Conditions cross this boundary as arrays, whereas InitializationSettings holds them as
     * Lists.
     */
    public native MeasurementEnvironmentCondition[] getBlockingMeasurementConditions();
    public native void setBlockingMeasurementConditions(MeasurementEnvironmentCondition[] conditions);
    public native MeasurementEnvironmentCondition[] getWarningMeasurementConditions();
    public native void setWarningMeasurementConditions(MeasurementEnvironmentCondition[] conditions);
    public native MeasurementEnvironmentCondition getCurrentViolatedMeasurementEnvironmentCondition();
    public native void setCustomColorTheme(CustomColorTheme colorTheme);
    public native boolean getShowStartStopButton();
    public native void setShowStartStopButton(boolean showStartStopButton);
    public native boolean getShowInfoButton();
    public native void setShowInfoButton(boolean showInfoButton);
    /**
     * A boxed Double, so null can be passed as well as a rate.
     */
    public native void setExternalExerciseTargetBreathingRate(Double externalExerciseTargetBreathingRate);

    /**
     * Supplies the settings used by the two shorter initialize overloads. Callers can also fetch
     * it, adjust its fields and pass it to the four-argument form.
     */
    public native InitializationSettings getDefaultInitializationSettings();

    /**
     * This can be called before initialize because the instance is fetched on first use. A later
     * initialize reassigns the field from getSdkInstance.
     */
    public final void setEventCallback(EventCallback eventCallback) {
        if (shenaiSdk == null) {
            shenaiSdk = ShenaiSdkAndroid.getSdkInstance();
        }
        shenaiSdk.setEventCallback(eventCallback);
    }

    // Define supporting enums and classes
    public enum InitializationResult {
        /**
         * Returned by initialize; OK marks success.
         */
        OK,
        INVALID_API_KEY,
        CONNECTION_ERROR,
        INVALID
    }

    /**
     * Used by setScreen and getScreen and as the element type of
     * InitializationSettings.uiFlowScreens.
     */
    public enum Screen {
        INITIALIZATION,
        ONBOARDING,
        MEASUREMENT,
        INSTRUCTIONS,
        RESULTS,
        HEALTH_RISKS,
        HEALTH_RISKS_EDIT,
        CALIBRATION_ONBOARDING,
        CALIBRATION_FINISH,
        CALIBRATION_DATA_ENTRY,
        DISCLAIMER,
        DASHBOARD
    }

    /**
     * The value type returned by getMeasurementState.
     */
    public enum MeasurementState {
        NOT_STARTED,
        WAITING_FOR_FACE,
        RUNNING_SIGNAL_SHORT,
        RUNNING_SIGNAL_GOOD,
        RUNNING_SIGNAL_BAD,
        RUNNING_SIGNAL_BAD_DEVICE_UNSTABLE,
        FINALIZING,
        FINISHED,
        FAILED
    }

    /**
     * The type of MeasurementResults.bmiCategory.
     */
    public enum BmiCategory {
        UNDERWEIGHT_SEVERE,
        UNDERWEIGHT_MODERATE,
        UNDERWEIGHT_MILD,
        NORMAL,
        OVERWEIGHT,
        OBESE_CLASS_I,
        OBESE_CLASS_II,
        OBESE_CLASS_III
    }

    /**
     * Returned by getCalibrationState.
     */
    public enum CalibrationState {
        CALIBRATED,
        NOT_CALIBRATED,
        OUTDATED
    }

    /**
     * Used by setOperatingMode and getOperatingMode; InitializationSettings starts with
     * POSITIONING.
     */
    public enum OperatingMode {
        POSITIONING,
        MEASURE,
        SYSTEM_OVERLOADED
    }

    /**
     * Returned by getFaceState.
     */
    public enum FaceState {
        OK,
        TOO_FAR,
        TOO_CLOSE,
        NOT_CENTERED,
        NOT_VISIBLE,
        UNKNOWN
    }

    /**
     * Delivered to EventCallback.onEvent.
     */
    public enum Event {
        START_BUTTON_CLICKED,
        STOP_BUTTON_CLICKED,
        MEASUREMENT_FINISHED,
        USER_FLOW_FINISHED,
        SCREEN_CHANGED
    }

    /**
     * Because this class is static, it can be built as new ShenAIAndroidSDK.FrameMetadata()
     * without an outer instance, unlike the result classes below. A fresh instance starts with
     * timestampUs at -1, cameraFacingUser true, and both optional fields null.
     */
    public static class FrameMetadata {
        public long timestampUs = -1;       // Timestamp in microseconds
        public boolean cameraFacingUser = true; // Set to true if the camera faces toward the user (front camera), false otherwise
        public Double cameraFieldOfViewYDegrees; // Vertical field of view of the camera in degrees (optional)
        public Integer cameraDeviceId; // Camera device ID (optional)
    }

    /**
     * A history built from Java starts with a null array rather than an empty one.
     */
    public class MeasurementResultsHistory {
        public MeasurementResultsWithMetadata[] history;
    }

    /**
     * One history entry: a results object paired with an int timestamp and a calibration flag,
     * which defaults to false.
     */
    public class MeasurementResultsWithMetadata {
        public MeasurementResults measurementResults;
        public int epochTimestamp;
        public boolean isCalibration;
    }

    /**
     * Unlike HealthRisks and RisksFactors, the Optional fields here have no initializer, so on an
     * instance created from Java they are null rather than Optional.empty(). Callers must check
     * for null before calling isPresent. hrBpm and averageSignalQuality are primitives and always
     * hold a number.
     */
    public class MeasurementResults{
        public float hrBpm;
        public Optional<Float> stressIndex;
        public Optional<Float> hrvSdnnMs;
        public Optional<Float> hrvLnrmssdMs;
        public Optional<Float> brBpm;
        public Optional<Float> parasympatheticActivity;
        public Optional<Float> systolicBloodPressureMmhg;
        public Optional<Float> diastolicBloodPressureMmhg;
        public Optional<Float> ageYears;
        public Optional<Float> weightKg;
        public Optional<Float> heightCm;
        public Optional<Float> bmiKgPerM2;
        public Optional<BmiCategory> bmiCategory;
        public float averageSignalQuality;
        public MeasurementQualityMetrics qualityMetrics;
        public Heartbeat[] heartbeats;
        public Optional<Float> cardiacWorkloadMmhgPerSec;
    }

    /**
     * As in MeasurementResults, these Optional fields have no initializer and are null on a
     * Java-built instance.
     */
    public class MeasurementQualityMetrics {
        public Optional<Float> ppgQualityIndex;
        public Optional<Float> bcgQualityIndex;
        public Optional<Float> bloodPressureQualityIndex;
        public Optional<Float> breathingQualityIndex;
        public Optional<Float> expectedSbpMeanAbsErrorMmhg;
        public Optional<Float> expectedSbpMedianAbsErrorMmhg;
        public Optional<Float> expectedDbpMeanAbsErrorMmhg;
        public Optional<Float> expectedDbpMedianAbsErrorMmhg;
        public Optional<Float> expectedSbpP80AbsErrorMmhg;
        public Optional<Float> expectedDbpP80AbsErrorMmhg;
        public Optional<Float> expectedSbpBalancedMaeMmhg;
        public Optional<Float> expectedDbpBalancedMaeMmhg;
    }

    /**
     * The element type returned by getRealtimeHeartbeats and held in
     * MeasurementResults.heartbeats; all three fields are floats.
     */
    public class Heartbeat {
        public float startLocationSec;
        public float durationMs;
        public float endLocationSec;
    }

    /**
     * Returned by getNormalizedFaceBbox; the four floats default to 0 on a Java-built instance.
     */
    public class NormalizedFaceBbox {
        public float x;
        public float y;
        public float width;
        public float height;
    }

    /**
     * Every Optional here starts empty and the three nested groups start as fresh objects, so a
     * Java-built instance has no null fields.
     */
    public class HealthRisks {
        public Optional<Float> wellnessScore = Optional.empty();
        public HardAndFatalEventsRisks hardAndFatalEvents = new HardAndFatalEventsRisks();
        public CVDiseasesRisks cvDiseases = new CVDiseasesRisks();
        public Optional<Integer> vascularAge = Optional.empty();
        public Optional<Float> waistToHeightRatio = Optional.empty();
        public Optional<Float> bodyFatPercentage = Optional.empty();
        public Optional<Float> basalMetabolicRate = Optional.empty();
        public Optional<Float> bodyRoundnessIndex = Optional.empty();
        public Optional<Float> conicityIndex = Optional.empty();
        public Optional<Float> aBodyShapeIndex = Optional.empty();
        public Optional<Float> totalDailyEnergyExpenditure = Optional.empty();
        public RisksFactorsScores scores = new RisksFactorsScores();
        public Optional<Float> hypertensionRisk = Optional.empty();
        public Optional<Float> diabetesRisk = Optional.empty();
        public Optional<NAFLDRisk> nonAlcoholicFattyLiverDiseaseRisk = Optional.empty();
    }

    /**
     * The value type of HealthRisks.nonAlcoholicFattyLiverDiseaseRisk.
     */
    public enum NAFLDRisk {
        LOW,
        MODERATE,
        HIGH
    }

    /**
     * Per-factor integer scores nested in HealthRisks.scores; each starts empty.
     */
    public class RisksFactorsScores {
        public Optional<Integer> ageScore = Optional.empty();
        public Optional<Integer> sbpScore = Optional.empty();
        public Optional<Integer> smokingScore = Optional.empty();
        public Optional<Integer> diabetesScore = Optional.empty();
        public Optional<Integer> bmiScore = Optional.empty();
        public Optional<Integer> cholesterolScore = Optional.empty();
        public Optional<Integer> cholesterolHdlScore = Optional.empty();
        public Optional<Integer> totalScore = Optional.empty();
    }

    /**
     * Nested in HealthRisks.cvDiseases; each risk starts empty.
     */
    public class CVDiseasesRisks {
        public Optional<Float> overallRisk = Optional.empty();
        public Optional<Float> coronaryHeartDiseaseRisk = Optional.empty();
        public Optional<Float> strokeRisk = Optional.empty();
        public Optional<Float> heartFailureRisk = Optional.empty();
        public Optional<Float> peripheralVascularDiseaseRisk = Optional.empty();
    }

    /**
     * Nested in HealthRisks.hardAndFatalEvents; each risk starts empty.
     */
    public class HardAndFatalEventsRisks {
        public Optional<Float> coronaryDeathEventRisk = Optional.empty();
        public Optional<Float> fatalStrokeEventRisk = Optional.empty();
        public Optional<Float> totalCVMortalityRisk = Optional.empty();
        public Optional<Float> hardCVEventRisk = Optional.empty();
    }

    /**
     * Every field starts as Optional.empty() except country, a plain String that starts empty.
     * This object is the input to computeHealthRisks and its reference, minimal and maximal
     * variants, and InitializationSettings.risksFactors holds one too.
     */
    public class RisksFactors {
        public Optional<Integer> age = Optional.empty();
        public Optional<Float> cholesterol = Optional.empty();
        public Optional<Float> cholesterolHdl = Optional.empty();
        public Optional<Float> sbp = Optional.empty();
        public Optional<Float> dbp = Optional.empty();
        public Optional<Boolean> isSmoker = Optional.empty();
        public Optional<HypertensionTreatment> hypertensionTreatment = Optional.empty();
        public Optional<Boolean> hasDiabetes = Optional.empty();
        public Optional<Float> bodyHeight = Optional.empty();
        public Optional<Float> bodyWeight = Optional.empty();
        public Optional<Float> waistCircumference = Optional.empty();
        public Optional<Float> neckCircumference = Optional.empty();
        public Optional<Float> hipCircumference = Optional.empty();
        public Optional<Gender> gender = Optional.empty();
        public Optional<PhysicalActivity> physicalActivity = Optional.empty();
        public String country = "";
        public Optional<Race> race = Optional.empty();
        public Optional<ParentalHistory> parentalHypertension = Optional.empty();
        public Optional<FamilyHistory> familyDiabetes = Optional.empty();
        public Optional<Float> triglyceride = Optional.empty();
        public Optional<Float> fastingGlucose = Optional.empty();
        public Optional<Boolean> vegetableFruitDiet = Optional.empty();
        public Optional<Boolean> historyOfHighGlucose = Optional.empty();
        public Optional<Boolean> historyOfHypertension = Optional.empty();
    }

    /**
     * The type of RisksFactors.hypertensionTreatment.
     */
    public enum HypertensionTreatment {
        NOT_NEEDED,
        NO,
        YES
    }

    /**
     * The type of RisksFactors.gender.
     */
    public enum Gender {
        MALE,
        FEMALE,
        OTHER
    }

    /**
     * The type of RisksFactors.race.
     */
    public enum Race {
        WHITE,
        AFRICAN_AMERICAN,
        OTHER
    }

    /**
     * The type of RisksFactors.physicalActivity.
     */
    public enum PhysicalActivity {
        SEDENTARY,
        LIGHTLY_ACTIVE,
        MODERATELY,
        VERY_ACTIVE,
        EXTRA_ACTIVE
    }

    /**
     * The type of RisksFactors.parentalHypertension.
     */
    public enum ParentalHistory {
        NONE,
        ONE,
        BOTH
    }

    /**
     * The type of RisksFactors.familyDiabetes.
     */
    public enum FamilyHistory {
        NONE,
        NONE_FIRST_DEGREE,
        FIRST_DEGREE
    }

    /**
     * Passed to setCustomColorTheme. Every color field is a String that starts empty.
     */
    public class CustomColorTheme {
        public String themeColor = "";
        public String textColor = "";
        public String backgroundColor = "";
        public String tileColor = "";
        public String buttonMainColor = "";
        public String buttonSecondaryColor = "";
    }

    /**
     * The element type of CustomMeasurementConfig.instantMetrics and summaryMetrics.
     */
    public enum Metric {
        HEART_RATE,
        HRV_SDNN,
        BREATHING_RATE,
        SYSTOLIC_BP,
        DIASTOLIC_BP,
        CARDIAC_STRESS,
        PNS_ACTIVITY,
        CARDIAC_WORKLOAD,
        AGE,
        BMI,
        BLOOD_PRESSURE,
        BLOOD_PRESSURE_SCALE
    }

    /**
     * The element type of CustomMeasurementConfig.healthIndices.
     */
    public enum HealthIndex {
        WELLNESS_SCORE,
        VASCULAR_AGE,
        CARDIOVASCULAR_DISEASE_RISK,
        HARD_AND_FATAL_EVENTS_RISKS,
        CARDIO_VASCULAR_RISK_SCORE,
        WAIST_TO_HEIGHT_RATIO,
        BODY_FAT_PERCENTAGE,
        BODY_ROUNDNESS_INDEX,
        A_BODY_SHAPE_INDEX,
        CONICITY_INDEX,
        BASAL_METABOLIC_RATE,
        TOTAL_DAILY_ENERGY_EXPENDITURE,
        HYPERTENSION_RISK,
        DIABETES_RISK,
        NON_ALCOHOLIC_FATTY_LIVER_DISEASE_RISK
    }

    /**
     * Passed to setCustomMeasurementConfig. Every field is Optional and starts empty, and the list
     * fields wrap a whole List, for example instantMetrics =
     * Optional.of(Arrays.asList(Metric.HEART_RATE)).
     */
    public class CustomMeasurementConfig {
        public Optional<Float> durationSeconds = Optional.empty();
        public Optional<Boolean> infiniteMeasurement = Optional.empty();
        public Optional<List<Metric>> instantMetrics = Optional.empty();
        public Optional<List<Metric>> summaryMetrics = Optional.empty();
        public Optional<List<HealthIndex>> healthIndices = Optional.empty();
        public Optional<Float> realtimeHrPeriodSeconds = Optional.empty();
        public Optional<Float> realtimeHrvPeriodSeconds = Optional.empty();
        public Optional<Float> realtimeCardiacStressPeriodSeconds = Optional.empty();
    }

    /**
     * Returned by getLastCameraError.
     */
    public enum CameraError {
        UNKNOWN,
        UNSUPPORTED_MODE,
        NO_CAMERA_DEVICE,
        PERMISSION_NOT_GRANTED,
        INVALID_DEVICE_ID,
        DEVICE_UNAVAILABLE
    }

    /**
     * Used by setCameraMode and getCameraMode; InitializationSettings starts with FACING_USER.
     */
    public enum CameraMode {
        OFF,
        FACING_USER,
        FACING_ENVIRONMENT,
        CUSTOM_FRAMES
    }

    /**
     * Used by setMeasurementPreset and getMeasurementPreset; InitializationSettings starts with
     * ONE_MINUTE_BETA_METRICS.
     */
    public enum MeasurementPreset {
        ONE_MINUTE_HR_HRV_BR,
        ONE_MINUTE_BETA_METRICS,
        INFINITE_HR,
        INFINITE_METRICS,
        FOURTY_FIVE_SECONDS_UNVALIDATED,
        THIRTY_SECONDS_UNVALIDATED,
        CUSTOM,
        ONE_MINUTE_ALL_METRICS,
        FOURTY_FIVE_SECONDS_ALL_METRICS,
        THIRTY_SECONDS_ALL_METRICS,
        QUICK_HR_MODE
    }

    /**
     * The default settings put FACE_POSITION in the blocking list and six others in the warning
     * list; GLASSES_NOT_DETECTED is in neither list.
     */
    public enum MeasurementEnvironmentCondition {
        FACE_POSITION,
        FOREHEAD_VISIBLE,
        GLASSES_NOT_DETECTED,
        SUFFICIENT_LIGHT_LEVEL,
        EVEN_LIGHTING,
        NO_BACKLIGHT,
        FACE_STABLE,
        DEVICE_STABLE
    }

    /**
     * A single abstract method, so a lambda works. It is registered either through
     * InitializationSettings.eventCallback at initialize or through setEventCallback.
     */
    public interface EventCallback {
        void onEvent(Event event);
    }

    /**
     * InitializationSettings starts with STRICT.
     */
    public enum PrecisionMode {
        STRICT,
        RELAXED
    }

    /**
     * An inner class, so it comes from getDefaultInitializationSettings or from sdk.new
     * InitializationSettings(). The initializers below apply only to an instance built in Java.
     */
    public class InitializationSettings {
        public PrecisionMode precisionMode = PrecisionMode.STRICT;
        public OperatingMode operatingMode = OperatingMode.POSITIONING;
        public MeasurementPreset measurementPreset = MeasurementPreset.ONE_MINUTE_BETA_METRICS;
        public CameraMode cameraMode = CameraMode.FACING_USER;
        public OnboardingMode onboardingMode = OnboardingMode.SHOW_ONCE;
        public InitializationMode initializationMode = InitializationMode.MEASUREMENT;
        public boolean localMemoryEnabled = true;
        public boolean showUserInterface = true;
        public boolean showFacePositioningOverlay = true;
        public boolean showVisualWarnings = true;
        /**
         * showDisclaimer, applyPrecisionModeToBloodPressure and showTrialMetricLabels have no
         * initializer, so they default to false.
         */
        public boolean showDisclaimer;
        public boolean applyPrecisionModeToBloodPressure;
        /**
         * A boxed Double, so it is null unless set. pdfEmailSubject, pdfEmailBody, risksFactors
         * and eventCallback likewise start as null.
         */
        public Double relaxedModeConfidenceThreshold;
        public boolean enableCameraSwap = true;
        public boolean showFaceMask = true;
        public boolean showBloodFlow = true;
        public boolean hideShenaiLogo = true;
        public boolean includeTimestampInPdf = true;
        public String pdfEmailSubject;
        public String pdfEmailBody;
        public boolean enableStartAfterSuccess = true;
        public boolean enableSummaryScreen = true;
        public boolean showResultsFinishButton = true;
        public boolean enableHealthRisks = true;
        public boolean showHealthIndicesFinishButton = true;
        public boolean saveHealthRisksFactors = true;
        public RisksFactors risksFactors;
        public boolean showOutOfRangeResultIndicators = true;
        public boolean showTrialMetricLabels;
        /**
         * Each settings object gets its own mutable ArrayList, so a caller can add or remove
         * conditions without touching other instances. Arrays.asList on its own would be
         * fixed-size.
         */
        public List<MeasurementEnvironmentCondition> blockingMeasurementConditions = new ArrayList<>(Arrays.asList(
                MeasurementEnvironmentCondition.FACE_POSITION
        ));
        public List<MeasurementEnvironmentCondition> warningMeasurementConditions = new ArrayList<>(Arrays.asList(
                MeasurementEnvironmentCondition.FOREHEAD_VISIBLE,
                MeasurementEnvironmentCondition.SUFFICIENT_LIGHT_LEVEL,
                MeasurementEnvironmentCondition.EVEN_LIGHTING,
                MeasurementEnvironmentCondition.NO_BACKLIGHT,
                MeasurementEnvironmentCondition.FACE_STABLE,
                MeasurementEnvironmentCondition.DEVICE_STABLE
        ));
        public boolean showSignalQualityIndicator = true;
        public boolean showSignalTile = true;
        public boolean showStartStopButton = true;
        public boolean showInfoButton = true;
        /**
         * Read by the four-argument initialize: a non-null value is registered before
         * initializeNative runs.
         */
        public EventCallback eventCallback;
        public boolean enableMeasurementsDashboard = true;
        public boolean enableBcg = true;
        /**
         * 300.0 seconds is five minutes.
         */
        public double infiniteModeBufferRetentionSec = 300.0;
        public UiVersion uiVersion = UiVersion.V2;
        /**
         * Starts as an empty mutable list.
         */
        public List<Screen> uiFlowScreens = new ArrayList<>();
        /**
         * frameWidth, frameHeight and rotation all start at 0.
         */
        public int frameWidth = 0;
        public int frameHeight = 0;
        public int rotation = 0;
        public boolean offlineProcessing = false;
    }

    /**
     * InitializationSettings starts with SHOW_ONCE.
     */
    public enum OnboardingMode {
        HIDDEN,
        SHOW_ONCE,
        SHOW_ALWAYS
    }

    /**
     * InitializationSettings starts with MEASUREMENT.
     */
    public enum InitializationMode {
        MEASUREMENT,
        CALIBRATION,
        CALIBRATED_MEASUREMENT,
        FAST_CALIBRATION
    }

    /**
     * InitializationSettings starts with V2.
     */
    public enum UiVersion {
        V1,
        V2,
        V3
    }
}
