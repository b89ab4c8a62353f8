/*
 * Bundles a weighted graph with the integer counts, thresholds, Integer-to-Integer maps and
 * Duration that go with it, so they can be kept, written and read back as one Serializable object.
 * The constructor stores each reference as given, and the getters return those same objects, so a
 * change made through a returned graph or map is seen by every holder of this object. Only
 * sourceFilename is left out of the constructor; it stays null until setSourceFilename is called,
 * as UserInterface.matchCDR3s does right after reading the object from a data file.
 */
import java.io.Serializable;
import java.time.Duration;
import java.util.Map;

import org.jgrapht.graph.SimpleWeightedGraph;

/**
 * Because the class is Serializable, every value held in its non-transient fields, the graph and
 * maps included, must itself be serializable when the object is written.
 */
public class GraphWithMapData implements Serializable {
    private String sourceFilename;
    /**
     * Raw SimpleWeightedGraph type, so the compiler checks neither its vertex nor its edge types
     * here.
     */
    private final SimpleWeightedGraph graph;
    /**
     * Not final, but the class gives no setter for it or the other counts, so after construction
     * only sourceFilename can be changed.
     */
    private Integer numWells;
    private Integer alphaCount;
    private Integer betaCount;
    private Integer lowThreshold;
    private Integer highThreshold;
    private final Map<Integer, Integer> distCellsMapAlphaKey;
    private final Map<Integer, Integer> plateVtoAMap;
    private final Map<Integer, Integer> plateVtoBMap;
    private final Map<Integer, Integer> plateAtoVMap;
    private final Map<Integer, Integer> plateBtoVMap;
    private final Map<Integer, Integer> alphaWellCounts;
    private final Map<Integer, Integer> betaWellCounts;
    private final Duration time;
    
    /**
     * Every argument is assigned directly with no null check or copy, so null maps or counts are
     * accepted and later handed back by the getters unchanged.
     */
    public GraphWithMapData(SimpleWeightedGraph graph, Integer numWells,
            Integer alphaCount, Integer betaCount,
            Integer lowThreshold, Integer highThreshold,
            Map<Integer, Integer> distCellsMapAlphaKey,
            Map<Integer, Integer> plateVtoAMap, Map<Integer, Integer> plateVtoBMap,
            Map<Integer, Integer> plateAtoVMap, Map<Integer, Integer> plateBtoVMap,
            Map<Integer, Integer> alphaWellCounts, Map<Integer, Integer> betaWellCounts,
            Duration time) {
        this.graph = graph;
        this.numWells = numWells;
        this.alphaCount = alphaCount;
        this.betaCount = betaCount;
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
        this.distCellsMapAlphaKey = distCellsMapAlphaKey;
        this.plateVtoAMap = plateVtoAMap;
        this.plateVtoBMap = plateVtoBMap;
        this.plateAtoVMap = plateAtoVMap;
        this.plateBtoVMap = plateBtoVMap;
        this.alphaWellCounts = alphaWellCounts;
        this.betaWellCounts = betaWellCounts;
        this.time = time;
    }
    
    public SimpleWeightedGraph getGraph() {
        return graph;
    }
    
    public Integer getNumWells() {
        return numWells;
    }
    
    public Integer getAlphaCount() {
        return alphaCount;
    }
    
    public Integer getBetaCount() {
        return betaCount;
    }
    
    public Integer getLowThreshold() {
        return lowThreshold;
    }
    
    public Integer getHighThreshold() {
        return highThreshold;
    }
    
    public Map<Integer, Integer> getDistCellsMapAlphaKey() {
        return distCellsMapAlphaKey;
    }
    
    public Map<Integer, Integer> getPlateVtoAMap() {
        return plateVtoAMap;
    }
    
    public Map<Integer, Integer> getPlateVtoBMap() {
        return plateVtoBMap;
    }
    
    public Map<Integer, Integer> getPlateAtoVMap() {
        return plateAtoVMap;
    }
    
    public Map<Integer, Integer> getPlateBtoVMap() {
        return plateBtoVMap;
    }
    
    public Map<Integer, Integer> getAlphaWellCounts() {
        return alphaWellCounts;
    }
    
    public Map<Integer, Integer> getBetaWellCounts() {
        return betaWellCounts;
    }
    
    public Duration getTime() {
        return time;
    }
    
    public void setSourceFilename(String filename) {
        sourceFilename = filename;
    }
    
    public String getSourceFilename() {
        return sourceFilename;
    }
}
