/**
 * Type of the MIDlet's vibrator field, which nothing calls.
 */
public class SumeaVibra {
}
