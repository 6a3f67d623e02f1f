// Stand-in for the media library's analytics event time.
package analytics;

public class EventTime {
}
