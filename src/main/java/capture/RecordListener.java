/*
 * Told whether the recording at outputPath finished or failed.
 */
package capture;

public interface RecordListener {
    void onRecordingFinished(String outputPath);

    void onRecordingFailed(String outputPath);
}
