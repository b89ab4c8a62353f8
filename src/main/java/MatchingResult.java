import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The outcome of a matching run: the source file name, comments, the header and rows of the
 * results table, the matched peptide pairs and the simulation time.
 */
public class MatchingResult {
    private final String sourceFileName;
    private final List<String> comments;
    private final List<String> headers;
    private final List<List<String>> allResults;
    private final Map<Integer, Integer> matchMap;
    private final Duration time;

    public MatchingResult(String sourceFileName, List<String> comments, List<String> headers,
            List<List<String>> allResults, Map<Integer, Integer> matchMap, Duration time) {
        this.sourceFileName = sourceFileName;
        this.comments = comments;
        this.headers = headers;
        this.allResults = allResults;
        this.matchMap = matchMap;
        this.time = time;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public List<String> getComments() {
        return comments;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public List<List<String>> getAllResults() {
        return allResults;
    }

    public Map<Integer, Integer> getMatchMap() {
        return matchMap;
    }

    public Duration getTime() {
        return time;
    }
}
