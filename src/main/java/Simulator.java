import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import org.jgrapht.alg.interfaces.MatchingAlgorithm;
import org.jgrapht.alg.matching.MaximumWeightBipartiteMatching;
import org.jgrapht.generate.SimpleWeightedBipartiteGraphMatrixGenerator;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;
import org.jheaps.tree.PairingHeap;

public class Simulator {

    // Integers to mark correct TCR subunits in the peptide arrays
	/**
	 * Positions in each cell array, which generateCellSample fills as {CDR3 alpha, CDR3 beta, CDR1
	 * alpha, CDR1 beta}.
	 */
	private static final int cdr3AlphaIndex = 0;
	private static final int cdr3BetaIndex = 1;
	private static final int cdr1AlphaIndex = 2;
	private static final int cdr1BetaIndex = 3;
	
	/**
	 * Generates a list of distinct cells with integer TCRs.
	 * @param numDistinctCells Number of cells to generate
	 * @param cdr1Freq Approximate number of CDR3s sharing each CDR1
	 * @return CellSample object
	 */
	public static CellSample generateCellSample(Integer numDistinctCells, Integer cdr1Freq) {
		
		// Initialise an empty list of cdr3 numbers
		List<Integer> numbersCDR3 = new ArrayList<Integer>();
		
		// Initialise an empty list of cdr1 numbers
		List<Integer> numbersCDR1 = new ArrayList<Integer>();
		
		// Assign the number of distinct CDR3s needed
		Integer numDistCDR3s = (2 * numDistinctCells) + 1;
		
		// Fill the CDR numbers list with numbered ids starting with 1
		IntStream.range(1, numDistCDR3s + 1)
		.forEach(i -> numbersCDR3.add(i));
		
		// Fill the CDR1 numbers list with numbered ids starting after
		// the last CDR3 id
		IntStream.range(numDistCDR3s + 1, (numDistCDR3s) + 1 + (numDistCDR3s / cdr1Freq) + 1)
		.forEach(i -> numbersCDR1.add(i));
		
		// Shuffle the CDR numbers
		Collections.shuffle(numbersCDR3);
		Collections.shuffle(numbersCDR1);
		
		// Make some shiny new lists to hold the data structures
		List<Integer[]> distinctCells = new ArrayList<Integer[]>();
		
		// Make the arrays representing cell TCRs and put them into lists
		for(int i = 0; i < numbersCDR3.size() - 1; i += 2) {
			Integer tmpCDR3a = numbersCDR3.get(i);
			Integer tmpCDR3b = numbersCDR3.get(i + 1);
			// CDR1s are picked by the cell's CDR3 position and wrap round the shuffled list, so
			// each CDR1 is shared by about cdr1Freq CDR3s. When the CDR1 list has an even length,
			// i is even and i % size stays even, so alphas and betas draw from disjoint halves.
			// With an odd length they can share ids.
			Integer tmpCDR1a = numbersCDR1.get(i % numbersCDR1.size());
			Integer tmpCDR1b = numbersCDR1.get((i + 1) % numbersCDR1.size());
			Integer[] tmp = {tmpCDR3a, tmpCDR3b, tmpCDR1a, tmpCDR1b};
			distinctCells.add(tmp);
		}
		
		return new CellSample(distinctCells, cdr1Freq);
	}

	/**
	 * Creates a graph with mapping structures from input data
	 * @param distinctCells List of cells with integer peptides as TCR elements
	 * @param samplePlate Plate object filled with wells filled with cells TCRs
	 * @param lowThreshold Int value for minimum number of wells a peptide must appear
	 * in to be included in the graph, and minimum edge weight
	 * @param highThreshold Int value for maximum edge weight kept in the graph
	 * @param verbose Boolean flag for printing progress to the terminal
	 * @return GraphWithMapData object
	 */
	public static GraphWithMapData makeGraph(List<Integer[]> distinctCells, Plate samplePlate, 
			Integer lowThreshold, Integer highThreshold, boolean verbose){
		
		// Mark the start time
		Instant start = Instant.now();
		
    	// Assign the index values of alpha and beta chains in the [alpha, beta] array
		// as one-element int array
    	// These are one-element arrays because assayWellsPeptideP takes an array of subunit
    	// positions. matchCDR1s passes two positions to pool alpha and beta chains into one map.
    	int[] alphaIndex = { cdr3AlphaIndex };
    	int[] betaIndex = { cdr3BetaIndex };
    	
    	// Get the number of wells in the plate
    	int numWells = samplePlate.getSize();
    	
    	/*
    	 *	Make cell maps
    	 */
    	if(verbose) { System.out.println("Making cell maps"); }
    	
    	// Make a map from distinct cell alphas to their paired betas
    	Map<Integer, Integer> distCellsMapAlphaKey = makePeptideToPeptideMap(distinctCells, cdr3AlphaIndex, cdr3BetaIndex);
    	
    	if(verbose) { System.out.println("Cell maps made"); }
    	
    	
    	/*
    	 *	Make well maps
    	 */
    	if(verbose) { System.out.println("Making well maps"); }

    	// Make maps from all found alphas and betas to the number of wells they appear in
    	Map<Integer, Integer> allAlphas = samplePlate.assayWellsPeptideP(alphaIndex);
    	Map<Integer, Integer> allBetas = samplePlate.assayWellsPeptideP(betaIndex);
    	
    	// Report the count of total alphas
    	int alphaCount = allAlphas.size();
    	if(verbose) { System.out.println("All alphas count: " + alphaCount); }
    	
    	// Report the count of total betas
    	int betaCount = allBetas.size();
    	if(verbose) { System.out.println("All betas count: " + betaCount); }
    	
    	if(verbose) { System.out.println("Well maps made"); }
    	
    	
    	/*
    	 *	Remove peptides from well maps below occupancy threshold indicating
    	 *  the peptide appears in too few wells to be an overlap source, or is present
		 *  in all wells indicating noise
    	 */
    	if(verbose) { System.out.println("Removing peptides present in all wells."); }
    	if(verbose) { System.out.println("Removing peptides with occupancy below the minimum overlap threshold"); }
		// The upper bound numWells - 1 drops peptides found in every well, and the lower bound
		// drops those seen in fewer than lowThreshold wells. Example: on a 96-well plate with
		// lowThreshold 4, a peptide is kept only if it is in 4 to 95 wells.
		filterByOccupancyThreshold(allAlphas, lowThreshold, numWells - 1);
		filterByOccupancyThreshold(allBetas, lowThreshold, numWells - 1);
    	if(verbose) { System.out.println("Peptides removed"); }

    	// Report the count of total alphas remaining
    	int pairableAlphaCount = allAlphas.size();
    	if(verbose) { System.out.println("Remaining alphas count: " + pairableAlphaCount); }
    	
    	// Report the count of total betas remaining
    	int pairableBetaCount = allBetas.size();
    	if(verbose) { System.out.println("Remaining betas count: " + pairableBetaCount); }
		
    	
    	/*
    	 *	Make vertex maps
    	 */
    	if(verbose) { System.out.println("Making vertex maps"); }

    	// The value differentiating first and second row graph vertices
    	Integer vertexStartValue = 0;
    	
    	// Vertex to peptide map for alphas and betas
    	Map<Integer, Integer> plateVtoAMap = makeVertexToPeptideMap(allAlphas, vertexStartValue);
    	// Betas are numbered after the last alpha vertex so both sides share one graph without
    	// vertex collisions. Example: 40 alphas take vertices 0-39 and betas start at 40. The
    	// alpha side must start at 0 for the matrix row indexing in countPeptidesAndFillMatrix.
    	vertexStartValue = vertexStartValue + plateVtoAMap.size();
    	
    	Map<Integer, Integer> plateVtoBMap = makeVertexToPeptideMap(allBetas, vertexStartValue);
    	
    	// Peptide to vertex map for alphas and betas
    	Map<Integer, Integer> plateAtoVMap = invertVertexMap(plateVtoAMap);
    	
    	Map<Integer, Integer> plateBtoVMap = invertVertexMap(plateVtoBMap);
    	
    	if(verbose) { System.out.println("Vertex maps made"); }
    	
    	
    	/*
    	 *	Create weighted bipartite graph
    	 */
    	
    	if(verbose){ System.out.println("Creating adjacency matrix"); }
    	
    	// Initialise maps to hold occurrence counts of peptides on the plate
    	Map<Integer, Integer> alphaWellCounts = new HashMap<Integer, Integer>();
    	
    	Map<Integer, Integer> betaWellCounts = new HashMap<Integer, Integer>();
    	
    	// Initialise the adjacency matrix
    	double[][] weights = new double[plateVtoAMap.size()][plateVtoBMap.size()];
    	
    	countPeptidesAndFillMatrix(samplePlate, allAlphas, allBetas,
    			plateAtoVMap, plateBtoVMap, alphaIndex, betaIndex, alphaWellCounts,
    			betaWellCounts, weights);
    	
    	if(verbose) { System.out.println("Matrix created"); }
    	
    	if(verbose){ System.out.println("Creating graph"); }
    	
    	// Create empty graph
    	SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph = new SimpleWeightedGraph<Integer, DefaultWeightedEdge>(DefaultWeightedEdge.class);
    	
    	// Initialise graph matrix generator
    	SimpleWeightedBipartiteGraphMatrixGenerator graphGenerator = new SimpleWeightedBipartiteGraphMatrixGenerator<>();
    	
    	// Pass alpha peptide vertices and beta peptide vertices to generator
    	List<Integer> alphaVertices = new ArrayList<Integer>(plateVtoAMap.keySet());
    	
    	// The generator pairs the i-th vertex of this list with row i of weights. The
    	// LinkedHashMap from makeVertexToPeptideMap yields keys in ascending vertex order, so list
    	// position and matrix row agree. Reordering either one misplaces the weights.
    	graphGenerator.first(alphaVertices);
    	
    	List<Integer> betaVertices = new ArrayList<Integer>(plateVtoBMap.keySet());
    	
    	// The same rule applies to columns: position j of the beta list must be column j of
    	// weights.
    	graphGenerator.second(betaVertices);
    	
    	// Pass adjacency matrix to generator
    	graphGenerator.weights(weights);
    	
    	// Make the graph
    	graphGenerator.generateGraph(graph);
    	
    	if(verbose) { System.out.println("Graph created"); }
    	
    	/*
    	 * Remove edges with weights outside threshold values
    	 */
    	
    	if(verbose) { System.out.println("Eliminating edges with weights outside threshold values"); }
    	filterByOccupancyThreshold(graph, lowThreshold, highThreshold);
    	if(verbose) { System.out.println("Over- and under-weight edges set to 0.0"); }
    	
    	// Mark the stop time 
    	Instant stop = Instant.now();
    	
    	// Calculate elapsed time
    	Duration time = Duration.between(start, stop);
    	
    	
    	// Pack results into custom data object
    	return (new GraphWithMapData(graph, numWells, alphaCount, betaCount, lowThreshold, highThreshold,
    			distCellsMapAlphaKey, plateVtoAMap, plateVtoBMap, plateAtoVMap, plateBtoVMap,
    			alphaWellCounts, betaWellCounts, time));
	}
	
	/**
	 * Matches alpha and beta CDR3 peptides based on overlap pairing
	 * @param data Graph and mapping structures created by makeGraph
	 * @param maxOccupancyDifference Cannot pair peptides with occupancy difference equal to or above this value
	 * @param minOverlapPercent Cannot pair peptides with fraction of overlap smaller than this value
	 * @param verbose Boolean flag for printing progress to the terminal
	 * @return Matching result for CDR3 to CDR3 matching as MatchingResult object.
	 */
	public static MatchingResult matchCDR3s(GraphWithMapData data, Integer maxOccupancyDifference, Integer minOverlapPercent, boolean verbose) {
		
		// Mark start time
		Instant start = Instant.now();
		
		// Extract necessary data from the data container object
		int numWells = data.getNumWells();
		Integer highThreshold = data.getHighThreshold();
		Integer lowThreshold = data.getLowThreshold();
		Integer alphaCount = data.getAlphaCount();
		Integer betaCount = data.getBetaCount();
		Map<Integer, Integer> distCellsMapAlphaKey = data.getDistCellsMapAlphaKey();
		Map<Integer, Integer> plateVtoAMap = data.getPlateVtoAMap();
		Map<Integer, Integer> plateVtoBMap = data.getPlateVtoBMap();
		Map<Integer, Integer> alphaWellCounts = data.getAlphaWellCounts();
		Map<Integer, Integer> betaWellCounts = data.getBetaWellCounts();
		SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph = data.getGraph();
		
    	/*
    	 * Remove edges with weights much less than alpha/beta to indicate noise pairings
    	 */
    	if(verbose) { System.out.println("Eliminating edges with weights much less than occupancy values"); }
    	// The low/high weight thresholds were already applied in makeGraph; only the overlap and
    	// occupancy-difference filters run here.
    	filterByOverlapSize(graph, alphaWellCounts, betaWellCounts, plateVtoAMap, plateVtoBMap, minOverlapPercent);
    	if(verbose) { System.out.println("Edges with weights much less than occupancy values set to 0.0"); }

    	/*
    	 * Remove edges where one peptide is very common and one is very rare
    	 */
    	if(verbose) { System.out.println("Eliminating edges between vertices of massively different occupancy"); }
    	filterByRelativeOccupancy(graph, alphaWellCounts, betaWellCounts, plateVtoAMap, plateVtoBMap, maxOccupancyDifference);
    	if(verbose) { System.out.println("Edges between vertices of massively different occupancy set to 0.0"); }
    	
    	
    	/*
    	 *	Find maximum weighted matching
    	 */
    	if(verbose) { System.out.println("Finding maximum weighted matching"); }

    	MaximumWeightBipartiteMatching maxWeightMatching = new MaximumWeightBipartiteMatching<>(graph, plateVtoAMap.keySet(), plateVtoBMap.keySet(),
    			i -> new PairingHeap<>(Comparator.naturalOrder()));
    	
    	MatchingAlgorithm.Matching<Integer, DefaultWeightedEdge> graphMatching = maxWeightMatching.getMatching();
    	if(verbose) { System.out.println("Matching completed"); }
    	
    	// Mark stop time
    	Instant stop = Instant.now();
    	
    	// Initialise containers for the results table
    	List<String> header = new ArrayList<String>();
    	header.add("Alpha");
    	header.add("Alpha well count");
    	header.add("Beta");
    	header.add("Beta well count");
    	header.add("Overlap well count");
    	header.add("Matched correctly?");
    	header.add("P-value");
    	List<List<String>> allResults = new ArrayList<List<String>>();
    	
    	// Set up number formatter and rounding context
    	NumberFormat nf = NumberFormat.getInstance(Locale.US);
    	MathContext mc = new MathContext(3);
    	
    	Iterator<DefaultWeightedEdge> weightIter = graphMatching.iterator();
    	
    	// Tallies of correct and incorrect matches for output data
    	int trueCount = 0;
    	int falseCount = 0;
    	
    	// Initialise map to contain the matched peptide pairs derived from matched vertices
    	Map<Integer, Integer> matchMap = new HashMap<Integer, Integer>();
    	
    	// Iterate through the final edges to record them and check for true positives
    	while(weightIter.hasNext()) {
    		
    		// Identify the edge
    		DefaultWeightedEdge e = weightIter.next();
    		
    		// Get source and target vertices of the edge
    		Integer source = graph.getEdgeSource(e);
    		Integer target = graph.getEdgeTarget(e);
    		
    		// Fill the map with matched peptide pairs
    		matchMap.put(plateVtoAMap.get(source), plateVtoBMap.get(target));
    		
    		// Check the pairing against the known cell pairings
    		// and update output data accordingly
    		boolean check = plateVtoBMap.get(target).equals(distCellsMapAlphaKey.get(plateVtoAMap.get(source)));
    		if(check) {
    			trueCount++;
    		} else {
    			falseCount++;
    		}
    		
    		List<String> result = new ArrayList<String>();
    		
    		// Add alpha peptide corresponding to the source vertex
    		result.add(plateVtoAMap.get(source).toString());
    		
    		// Add alpha peptide well count
    		result.add(alphaWellCounts.get(plateVtoAMap.get(source)).toString());
    		
    		// Add beta peptide corresponding to target vertex
    		result.add(plateVtoBMap.get(target).toString());
    		
    		// Add beta peptide well count
    		result.add(betaWellCounts.get(plateVtoBMap.get(target)).toString());
    		
    		// Add weight of the edge
    		result.add(Double.toString(graph.getEdgeWeight(e)));
    		
    		// Add whether the pairing was correct or not
    		result.add(Boolean.toString(check));
    		
    		// Add the simulation data-based probability that the overlap pairing was non-random
    		double pValue = Equations.pValue( numWells, alphaWellCounts.get(plateVtoAMap.get(source)),
    				betaWellCounts.get(plateVtoBMap.get(target)), graph.getEdgeWeight(e));
    		// Rounds to three significant digits, e.g. 0.000123456 becomes 0.000123. The
    		// BigDecimal constructor throws NumberFormatException if pValue is NaN or infinite.
    		BigDecimal pValueTrunc = new BigDecimal(pValue, mc);
    		result.add(pValueTrunc.toString());
    		
    		// Add row to result table
    		allResults.add(result);
    	}

    	// Find the lower number between the counts of all alphas and all betas
    	// to be used as denominator in attempt rate calculation
    	int min = Math.min(alphaCount, betaCount);
    	
    	// Calculate rate at which the matching algorithm paired peptides
    	double attemptRate = (double) (trueCount + falseCount) / Math.max(min, 1);
    	BigDecimal attemptRateTrunc = new BigDecimal(attemptRate, mc);
    	
    	// Calculate rate at which the matching algorithm mispaired peptides
    	double pairingErrorRate = (double) falseCount / Math.max(trueCount + falseCount, 1);
    	BigDecimal pairingErrorRateTrunc = new BigDecimal(pairingErrorRate, mc);
    	
    	List<String> comments = new ArrayList<String>();
    	
    	comments.add("Total alphas found: " + alphaCount);
    	comments.add("Total betas found: " + betaCount);
    	comments.add("High overlap threshold: " + highThreshold);
    	comments.add("Low overlap threshold: " + lowThreshold);
    	comments.add("Minimum overlap percent: " + minOverlapPercent);
    	comments.add("Maximum occupancy difference: " + maxOccupancyDifference);
    	comments.add("Pairing attempt rate: " + attemptRateTrunc);
    	comments.add("Correct pairings: " + trueCount);
    	comments.add("Incorrect pairings: " + falseCount);
    	comments.add("Pairing error rate: " + pairingErrorRateTrunc);

    	// Calculate time elapsed in main method of matching algorithm
    	Duration time = Duration.between(start, stop);
    	
    	// Add previous data generation and graph creation time to give total
    	// simulation time
    	time = time.plus(data.getTime());
    	
    	// toSeconds() drops the fraction, so 2.9 seconds prints as 2. The US formatter adds
    	// grouping, e.g. 1,234.
    	comments.add("Simulation time: " + nf.format(time.toSeconds()) + " seconds");

    	if(verbose) {
        	// Print comments
			for(String s: comments) {
				System.out.println(s);
			}
    	}
    	
		return new MatchingResult(data.getSourceFilename(), comments, header, allResults, matchMap, time);
	}
	
	/**
	 * Runs a simulation of pairing alpha and beta chains based on their overlap in a set of wells.
	 * @param distinctCells List of cells with integer peptides as TCR elements
	 * @param samplePlate Plate object filled with wells each filled with cells TCRs
	 * @param lowThreshold Int value for minimum number of wells a peptide must appear
	 * in to be included in the graph, and minimum edge weight
	 * @param highThreshold Int value for maximum edge weight kept in the graph
	 * @param maxOccupancyDifference Cannot pair peptides with occupancy difference equal to or above this value
	 * @param minOverlapPercent Cannot pair peptides with fraction of overlap smaller than this value
	 * @param verbose Boolean flag for printing progress to the terminal
	 * @return Matching result for CDR3 to CDR3 matching as MatchingResult object.
	 */
	public static MatchingResult matchCDR3s(List<Integer[]> distinctCells, Plate samplePlate, Integer lowThreshold, Integer highThreshold, 
			Integer maxOccupancyDifference, Integer minOverlapPercent, boolean verbose) {
		
		if(verbose) { System.out.println("Cells: " + distinctCells.size()); }

    	// Mark the start time
		Instant start = Instant.now();
		
		// Cache length of samplePlate
		int numWells = samplePlate.getSize();
		
    	// Assign the index values of alpha and beta chains in the [alpha, beta] array
    	// as one-element int array
    	int[] alphaIndex = { cdr3AlphaIndex };
    	int[] betaIndex = { cdr3BetaIndex };
    	
    	/*
    	 *	Make cell maps
    	 */
    	if(verbose) { System.out.println("Making cell maps"); }

    	// Make a map from distinct cell alphas to their paired betas
    	Map<Integer, Integer> distCellsMapAlphaKey = makePeptideToPeptideMap(distinctCells, cdr3AlphaIndex, cdr3BetaIndex);
    	
    	if(verbose) { System.out.println("Cell maps made"); }
    	
    	
    	/*
    	 *	Make well maps
    	 */
    	if(verbose) { System.out.println("Making well maps"); }

    	// Make maps from all found alphas and betas to the number of wells they appear in
    	Map<Integer, Integer> allAlphas = samplePlate.assayWellsPeptideP(alphaIndex);
    	Map<Integer, Integer> allBetas = samplePlate.assayWellsPeptideP(betaIndex);
    	
    	// Report the count of total alphas
    	int alphaCount = allAlphas.size();
    	if(verbose) { System.out.println("all alphas count: " + alphaCount); }
    	
    	// Report the count of total betas
    	int betaCount = allBetas.size();
    	if(verbose) { System.out.println("all betas count: " + betaCount); }
    	
    	if(verbose) { System.out.println("Well maps made"); }
    	
    	
    	/*
    	 *	Remove peptides from well maps below occupancy threshold
    	 */
    	if(verbose) { System.out.println("Removing peptides present in all wells."); }
    	if(verbose) { System.out.println("Removing peptides with occupancy below the minimum overlap threshold"); }
		filterByOccupancyThreshold(allAlphas, lowThreshold, numWells - 1);
		filterByOccupancyThreshold(allBetas, lowThreshold, numWells - 1);
    	if(verbose) { 	System.out.println("Peptides removed"); }

    	// Report the count of total alphas remaining
    	int pairableAlphaCount = allAlphas.size();
    	if(verbose) { System.out.println("Remaining alpha count: " + pairableAlphaCount); }
    	
    	// Report the count of total betas remaining
    	int pairableBetaCount = allBetas.size();
    	if(verbose) { System.out.println("Remaining beta count: " + pairableBetaCount); }
		
    	/*
    	 *	Make vertex maps
    	 */
    	if(verbose) { System.out.println("Making vertex maps"); }

    	// The value differentiating first and second row graph vertices
    	Integer vertexStartValue = 0;
    	
    	// Assign consecutive vertex numbers to the peptides, alphas first, then betas
    	Map<Integer, Integer> plateVtoAMap = makeVertexToPeptideMap(allAlphas, vertexStartValue);
    	vertexStartValue = vertexStartValue + plateVtoAMap.size();
    	
    	Map<Integer, Integer> plateVtoBMap = makeVertexToPeptideMap(allBetas, vertexStartValue);
    	
    	// Make equivalent peptide to vertex map
    	Map<Integer, Integer> plateAtoVMap = invertVertexMap(plateVtoAMap);
    	
    	Map<Integer, Integer> plateBtoVMap = invertVertexMap(plateVtoBMap);
    	
    	if(verbose) { System.out.println("Vertex maps made"); }
    	
    	
    	/*
    	 *	Create weighted bipartite graph
    	 */
    	
    	if(verbose){ System.out.println("Creating adjacency matrix"); }
    	
    	
    	// Initialise maps to hold occurrence counts of peptides on the plate
    	Map<Integer, Integer> alphaWellCounts = new HashMap<Integer, Integer>();
    	
    	Map<Integer, Integer> betaWellCounts = new HashMap<Integer, Integer>();
    	
    	// Initialise the adjacency matrix
    	double[][] weights = new double[plateVtoAMap.size()][plateVtoBMap.size()];
    	
    	countPeptidesAndFillMatrix(samplePlate, allAlphas, allBetas,
    			plateAtoVMap, plateBtoVMap, alphaIndex, betaIndex, alphaWellCounts,
    			betaWellCounts, weights);
    	
    	if(verbose) { System.out.println("matrix created"); }
    	
    	if(verbose){ System.out.println("creating graph"); }
    	
    	// Create empty graph
    	SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph = new SimpleWeightedGraph<Integer, DefaultWeightedEdge>(DefaultWeightedEdge.class);
    	
    	// Initialise graph matrix generator
    	SimpleWeightedBipartiteGraphMatrixGenerator graphGenerator = new SimpleWeightedBipartiteGraphMatrixGenerator<>();
    	
    	// Pass alpha peptide vertices and beta peptide vertices to generator
    	List<Integer> alphaVertices = new ArrayList<Integer>(plateVtoAMap.keySet());
    	
    	graphGenerator.first(alphaVertices);
    	
    	List<Integer> betaVertices = new ArrayList<Integer>(plateVtoBMap.keySet());
    	
    	graphGenerator.second(betaVertices);
    	
    	// Pass adjacency matrix to generator
    	graphGenerator.weights(weights);
    	
    	// Make the graph
    	graphGenerator.generateGraph(graph);
    	
    	if(verbose) { System.out.println("Graph created"); }
    	
    	// The graph file is written before any edge filter runs, so it holds the raw overlap
    	// counts.
    	GraphMLFileWriter writer = new GraphMLFileWriter("graph", graph);
    	
    	writer.writeGraphToFile();
    	
    	/*
    	 * Remove edges with weights outside threshold values
    	 */
    	
    	if(verbose) { System.out.println("Eliminating edges with weights outside threshold values"); }
    	// The threshold, overlap and occupancy filters run in the same order as makeGraph followed
    	// by the GraphWithMapData overload of matchCDR3s.
    	filterByOccupancyThreshold(graph, lowThreshold, highThreshold);
    	if(verbose) { System.out.println("Over- and under-weight edges set to 0.0"); }
    	
    	/*
    	 * Remove edges with weights much less than alpha/beta to indicate noise pairings
    	 */
    	if(verbose) { System.out.println("Eliminating edges with weights much less than occupancy values"); }
    	filterByOverlapSize(graph, alphaWellCounts, betaWellCounts, plateVtoAMap, plateVtoBMap, minOverlapPercent);
    	if(verbose) { System.out.println("Edges with weights much less than occupancy values set to 0.0"); }

    	/*
    	 * Remove edges where one peptide is very common and one is very rare
    	 */
    	if(verbose) { System.out.println("Eliminating edges between vertices of massively different occupancy"); }
    	filterByRelativeOccupancy(graph, alphaWellCounts, betaWellCounts, plateVtoAMap, plateVtoBMap, maxOccupancyDifference);
    	if(verbose) { System.out.println("Edges between vertices of massively different occupancy set to 0.0"); }
    	
    	/*
    	 *	Find maximum weight matching
    	 */
    	if(verbose) { System.out.println("Finding maximum weighted matching"); }

    	MaximumWeightBipartiteMatching maxWeightMatching = new MaximumWeightBipartiteMatching<>(graph, plateVtoAMap.keySet(), plateVtoBMap.keySet(),
    			i -> new PairingHeap<>(Comparator.naturalOrder()));
    	
    	MatchingAlgorithm.Matching<Integer, DefaultWeightedEdge> graphMatching = maxWeightMatching.getMatching();
    	if(verbose) { System.out.println("Matching completed"); }
    	
    	// Stop timer
    	Instant stop = Instant.now();
    	
    	// Initialise containers for the results table
    	List<String> header = new ArrayList<String>();
    	header.add("Alpha");
    	header.add("Alpha well count");
    	header.add("Beta");
    	header.add("Beta well count");
    	header.add("Overlap well count");
    	header.add("Matched correctly?");
    	header.add("P-value");
    	List<List<String>> allResults = new ArrayList<List<String>>();
    	
    	// Set up number formatter and rounding context
    	NumberFormat nf = NumberFormat.getInstance(Locale.US);
    	MathContext mc = new MathContext(3);
    	
    	Iterator<DefaultWeightedEdge> weightIter = graphMatching.iterator();
    	
    	int trueCount = 0;
    	int falseCount = 0;
    	
    	// Initialise map to contain the matched peptide pairs derived from matched vertices
    	Map<Integer, Integer> matchMap = new HashMap<Integer, Integer>();
    	
    	while(weightIter.hasNext()) {
    		DefaultWeightedEdge e = weightIter.next();
    		Integer source = graph.getEdgeSource(e);
    		Integer target = graph.getEdgeTarget(e);
    		matchMap.put(plateVtoAMap.get(source), plateVtoBMap.get(target));
    		boolean check = plateVtoBMap.get(target).equals(distCellsMapAlphaKey.get(plateVtoAMap.get(source)));
    		if(check) {
    			trueCount++;
    		} else {
    			falseCount++;
    		}
    		List<String> result = new ArrayList<String>();
    		result.add(plateVtoAMap.get(source).toString());
    		result.add(alphaWellCounts.get(plateVtoAMap.get(source)).toString());
    		result.add(plateVtoBMap.get(target).toString());
    		result.add(betaWellCounts.get(plateVtoBMap.get(target)).toString());
    		result.add(Double.toString(graph.getEdgeWeight(e)));
    		result.add(Boolean.toString(check));
    		double pValue = Equations.pValue( numWells, alphaWellCounts.get(plateVtoAMap.get(source)), betaWellCounts.get(plateVtoBMap.get(target)), graph.getEdgeWeight(e));
    		BigDecimal pValueTrunc = new BigDecimal(pValue, mc);
    		result.add(pValueTrunc.toString());
    		allResults.add(result);
    	}
    	
    	// Find the lower of alphaCount and betaCount
    	int min = Math.min(alphaCount, betaCount);
    	
    	// Calculate rate at which the matching algorithm paired peptides
    	double attemptRate = (double) (trueCount + falseCount) / Math.max(min, 1);
    	BigDecimal attemptRateTrunc = new BigDecimal(attemptRate, mc);
    	
    	// Calculate rate at which the matching algorithm mispaired peptides
    	double pairingErrorRate = (double) falseCount / Math.max(trueCount + falseCount, 1);
    	// With no matched edges both rates are 0, since each denominator is at least 1.
    	BigDecimal pairingErrorRateTrunc = new BigDecimal(pairingErrorRate, mc);
    	
    	List<String> comments = new ArrayList<String>();
    	
    	comments.add("Total alphas found: " + alphaCount);
    	comments.add("Total betas found: " + betaCount);
    	comments.add("High overlap threshold: " + highThreshold);
    	comments.add("Low overlap threshold: " + lowThreshold);
    	comments.add("Minimum overlap percent: " + minOverlapPercent);
    	comments.add("Maximum occupancy difference: " + maxOccupancyDifference);
    	comments.add("Pairing attempt rate: " + attemptRateTrunc);
    	comments.add("Correct pairings: " + trueCount);
    	comments.add("Incorrect pairings: " + falseCount);
    	comments.add("Pairing error rate: " + pairingErrorRateTrunc);

    	// Calculate time elapsed
    	Duration time = Duration.between(start, stop);
    	comments.add("Simulation time: " + nf.format(time.toSeconds()) + " seconds");

    	if(verbose) {
        	// Print comments
			for(String s: comments) {
				System.out.println(s);
			}
    	}
    	
		return (new MatchingResult(samplePlate.getSourceFileName(), comments, header, allResults, matchMap, time));
	}

	/**
	 * Looks for matching CDR1 pairings for chains in successfully CDR3-paired cells.
	 * @param distinctCells List of cells with integers as TCR peptides
	 * @param samplePlate Plate object filled with wells filled with cells TCRs
	 * @param lowThreshold Int value for minimum number of wells a CDR1 must appear in,
	 * and minimum edge weight
	 * @param highThreshold Int value for maximum edge weight kept in the graph
	 * @param priorResult Result of the CDR3 alpha/beta matching
	 * @return An array of MatchingResult objects; element 0 for the first pass for
	 * unambiguously resolvable pairings, element 1 for second pass for correct
	 * repaired subunit partners
	 */
	public static MatchingResult[] matchCDR1s(List<Integer[]> distinctCells, Plate samplePlate, Integer lowThreshold, Integer highThreshold, MatchingResult priorResult) {
		
		// Mark start time of algorithm
		Instant start = Instant.now();
		
		// Retrieve previously elapsed runtime to add to this total
		Duration previousTime = priorResult.getTime();
		
		// Grab map of previously paired cells
		Map<Integer, Integer> previousMatches = priorResult.getMatchMap();
		
		// Cache number of wells in plate
		int numWells = samplePlate.getSize();
		
		// Set indices for subunit type 2D arrays
    	int[] cdr3Indices = { cdr3AlphaIndex, cdr3BetaIndex };
    	// Two positions per array pool alpha and beta CDR3s into one row side, and alpha and beta
    	// CDR1s into one column side.
    	int[] cdr1Indices = { cdr1AlphaIndex, cdr1BetaIndex };
    	
    	/*
    	 * Make previous match maps
    	 */
    	System.out.println("Making previous match maps");
    	Map<Integer, Integer> cdr3AtoBMap = previousMatches;
    	// The inverse is used only to test whether a CDR3 was matched as a beta.
    	Map<Integer, Integer> cdr3BtoAMap = invertVertexMap(cdr3AtoBMap);
    	System.out.println("Previous match maps made");
    	
    	/*
    	 * Make cell maps
    	 */
    	System.out.println("Making cell maps");
    	
    	Map<Integer, Integer> alphaCDR3toCDR1Map = makePeptideToPeptideMap(distinctCells, cdr3AlphaIndex, cdr1AlphaIndex);

    	Map<Integer, Integer> betaCDR3toCDR1Map = makePeptideToPeptideMap(distinctCells, cdr3BetaIndex, cdr1BetaIndex);

    	System.out.println("Cell maps made");
    	
    	
    	/*
    	 *	Make well maps
    	 */
    	System.out.println("Making well maps");

    	// Find all occurrences of different CDR3 chains and map to their well counts
    	Map<Integer, Integer> allCDR3s = samplePlate.assayWellsPeptideP(cdr3Indices);
    	// Find all occurrences of different CDR1 chains and map to their well counts
    	Map<Integer, Integer> allCDR1s = samplePlate.assayWellsPeptideP(cdr1Indices);

    	// Report the overall counts of chains
    	int CDR3Count = allCDR3s.size();
    	System.out.println("all CDR3s count: " + CDR3Count);
    	
		int CDR1Count = allCDR1s.size();
    	System.out.println("all CDR1s count: " + CDR1Count);

		System.out.println("Well maps made");
		
		
		// Remove unpaired CDR3s from well maps to decrease size of later CDR1 graph
    	System.out.println("Removing unpaired CDR3s from well maps");

		List<Integer> unpairedCDR3s = new ArrayList<Integer>();
		for(Integer i : allCDR3s.keySet()) {
			// Keeps a CDR3 only if the previous matching paired it, either as an alpha key or as a
			// beta value.
			if(! cdr3AtoBMap.containsKey(i) && ! cdr3BtoAMap.containsKey(i) ) {
				unpairedCDR3s.add(i);
			}
		}
		
		for(Integer i : unpairedCDR3s) {
			allCDR3s.remove(i);
		}
		System.out.println("Unpaired CDR3s removed.");
		System.out.println("Remaining CDR3 count: " + allCDR3s.size());
		
    	/*
    	 * Remove noise CDR1s based on thresholds
    	 */
    	System.out.println("Removing below-minimum-overlap-threshold and saturating-occupancy CDR1s");
		
		// Only CDR1s are threshold-filtered; the remaining CDR3s keep every occupancy.
		filterByOccupancyThreshold(allCDR1s, lowThreshold, numWells - 1);
		System.out.println("CDR1s removed.");
		System.out.println("Remaining CDR1 count: " + allCDR1s.size());
		
    	/*
    	 * Make vertex maps
    	 */
    	System.out.println("Making vertex maps");

    	// The value differentiating first and second row graph vertices
    	Integer vertexStartValue = 0;
    	
    	// Make vertex maps and impose ordering so corresponding maps have equivalent ordering
    	Map<Integer, Integer> plateVtoCDR3Map = makeVertexToPeptideMap(allCDR3s, vertexStartValue);
    	
    	vertexStartValue = vertexStartValue + plateVtoCDR3Map.size();
    	
    	Map<Integer, Integer> plateVtoCDR1Map = makeVertexToPeptideMap(allCDR1s, vertexStartValue);
    	
    	// Create inverse conversion maps to simple vertex-to-peptide maps
    	Map<Integer, Integer> plateCDR3toVMap = invertVertexMap(plateVtoCDR3Map);
    	
    	Map<Integer, Integer> plateCDR1toVMap = invertVertexMap(plateVtoCDR1Map);
    	
    	System.out.println("Vertex maps made");
    	
    	
    	/*
    	 *	Create weighted bipartite graph
    	 */
    	System.out.println("Creating adjacency matrix");
    	
    	// Initialise maps to hold occurrence counts of peptides on the plate
    	Map<Integer, Integer> cdr3WellCounts = new HashMap<Integer, Integer>();

    	Map<Integer, Integer> cdr1WellCounts = new HashMap<Integer, Integer>();
    	
    	// Initialise the adjacency matrix (with CDR3s as rows and CDR1s as columns)
    	double[][] weights = new double[plateVtoCDR3Map.size()][plateVtoCDR1Map.size()];
    	
    	// Initialise peptide well counters and fill adjacency matrix
    	countPeptidesAndFillMatrix(samplePlate, allCDR3s, allCDR1s,
    			plateCDR3toVMap, plateCDR1toVMap, cdr3Indices, cdr1Indices, cdr3WellCounts,
    			cdr1WellCounts, weights);
    	
    	// Report matrix creation
    	System.out.println("Matrix created");
    	
    	System.out.println("Creating graph");
    	
    	// Create empty graph
    	SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph = new SimpleWeightedGraph<Integer, DefaultWeightedEdge>(DefaultWeightedEdge.class);
    	
    	// Initialise graph matrix generator
    	SimpleWeightedBipartiteGraphMatrixGenerator graphGenerator = new SimpleWeightedBipartiteGraphMatrixGenerator<>();
    	
    	
    	// Pass CDR3 peptide vertices and CDR1 peptide vertices to generator
    	List<Integer> cdr3Vertices = new ArrayList<Integer>(plateVtoCDR3Map.keySet());
    	
    	graphGenerator.first(cdr3Vertices);
    	
    	List<Integer> cdr1Vertices = new ArrayList<Integer>(plateVtoCDR1Map.keySet());
    	
    	graphGenerator.second(cdr1Vertices);
    	
    	// Pass adjacency matrix to generator
    	graphGenerator.weights(weights);
    	
    	// Make the graph
    	graphGenerator.generateGraph(graph);
    	
    	// Report graph creation
    	System.out.println("Graph created");
    	
    	/*
    	 * Remove edges with weights outside threshold values
    	 */
    	System.out.println("Removing edges outside of weight thresholds");

    	filterByOccupancyThreshold(graph, lowThreshold, highThreshold);
    	System.out.println("Over- and under-weight edges set to 0.0");
    	
    	/*
    	 *	First pass: find maximum weight matching to get CDR3/CDR1 correlations
    	 */
    	System.out.println("Finding first maximum weighted matching");

    	MaximumWeightBipartiteMatching firstMaxWeightMatching = new MaximumWeightBipartiteMatching<>(graph, plateVtoCDR3Map.keySet(), plateVtoCDR1Map.keySet());
    	
    	MatchingAlgorithm.Matching<Integer, DefaultWeightedEdge> graphMatching = firstMaxWeightMatching.getMatching();
    	System.out.println("First maximum weighted matching found");
    	
    	// Initialise map to contain CDR3 to CDR1 links derived from matched vertices
    	Map<Integer, Integer> firstMatchCDR3toCDR1Map = new HashMap<Integer, Integer>();

    	Iterator<DefaultWeightedEdge> weightIter = graphMatching.iterator();
    	
    	// Iterate through the initial matching edges to fill map of paired 
    	// CDR3 alpha/beta and CDR1 alpha/beta matches
    	while(weightIter.hasNext()) {
    		DefaultWeightedEdge e = weightIter.next();
    		Integer source = graph.getEdgeSource(e);
    		Integer target = graph.getEdgeTarget(e);
    		
    		// Map vertices to CDR3 and CDR1 peptides
    		firstMatchCDR3toCDR1Map.put(plateVtoCDR3Map.get(source), plateVtoCDR1Map.get(target));
    	}
    	System.out.println("First pass matches: " + firstMatchCDR3toCDR1Map.size());
    	
    	/*
    	 * Second pass: Remove CDR1 edges from the first maximum matching and find second maximum weighted matching 
    	 */
    	System.out.println("Removing edges from first maximum weighted matching");
    	// Removing every edge of the first matching forces the second matching to give each CDR3 a
    	// CDR1 other than its first one. The matching's own edges are iterated here, not
    	// graph.edgeSet().
    	weightIter = graphMatching.iterator();

    	while(weightIter.hasNext()) {
    		graph.removeEdge(weightIter.next());
    	}
    	
    	System.out.println("Edges removed");
    	
    	System.out.println("Finding second maximum weighted matching");

    	MaximumWeightBipartiteMatching secondMaxWeightMatching = new MaximumWeightBipartiteMatching<>(graph, plateVtoCDR3Map.keySet(), plateVtoCDR1Map.keySet());
    	
    	graphMatching = secondMaxWeightMatching.getMatching();
    	System.out.println("Second maximum weighted matching found");
    	
    	// Initialise map to contain CDR3 to CDR1 links derived from matched vertices
    	Map<Integer, Integer> secondMatchCDR3toCDR1Map = new HashMap<Integer, Integer>();
    	

    	weightIter = graphMatching.iterator();

    	// Iterate through the second matching edges to fill map of paired CDR3/CDR1 matches
    	while(weightIter.hasNext()) {
    		DefaultWeightedEdge e = weightIter.next();
    		Integer source = graph.getEdgeSource(e);
    		Integer target = graph.getEdgeTarget(e);
    		
    		// Map vertices to CDR3 and CDR1 peptides
    		secondMatchCDR3toCDR1Map.put(plateVtoCDR3Map.get(source), plateVtoCDR1Map.get(target));
    	}
    	System.out.println("Second pass matches: " + secondMatchCDR3toCDR1Map.size());
    	
    	
    	
    	// Hold first-run matches with CDR3 matched to first candidate CDR1
    	System.out.println("Mapping first pass CDR3 alpha/beta pairs");
    	Map<Integer, Integer> firstMatchesMap = new LinkedHashMap<Integer, Integer>();
    	
    	for(Integer alphaCDR3 : cdr3AtoBMap.keySet()) {
    		
    		// Skip alpha CDR3s that had no CDR1 match
    		if(! firstMatchCDR3toCDR1Map.containsKey(alphaCDR3) ){
    			continue;
    		} else {
    			
    			// Get the betaCDR3 for the alpha CDR3
    			Integer betaCDR3 = cdr3AtoBMap.get(alphaCDR3);
    			
        		// Skip pairs where the beta CDR3 had no CDR1 match
    			if(! firstMatchCDR3toCDR1Map.containsKey(betaCDR3) ){
    				continue;
    			} else {
    				// Alpha and beta are put one after the other, so the LinkedHashMap holds each
    				// pair as two adjacent keys, which the results loop reads two at a time. This
    				// depends on all alpha and beta CDR3 ids being distinct, since a put on an
    				// existing key keeps that key's old position.
    				firstMatchesMap.put(alphaCDR3, firstMatchCDR3toCDR1Map.get(alphaCDR3));
    				firstMatchesMap.put(betaCDR3, firstMatchCDR3toCDR1Map.get(betaCDR3));
    			}
    		}
    	}
    	System.out.println("First pass CDR3 alpha/beta pairs mapped");
    	
    	
    	// Hold matches where the alpha and beta CDR3s swapped their CDR1 matches between the two passes
    	System.out.println("Mapping second pass CDR3 alpha/beta pairs.");
    	System.out.println("Finding CDR3 pairs that swapped CDR1 matches between first pass and second pass.");
    	Map<Integer, Integer> dualMatchesMap = new LinkedHashMap<Integer, Integer>();
    	
    	for(Integer alphaCDR3 : cdr3AtoBMap.keySet()) {
    		
    		// Skip alpha CDR3s that had no CDR1 match in the first pass or in the second pass
    		if(! (firstMatchCDR3toCDR1Map.containsKey(alphaCDR3) && secondMatchCDR3toCDR1Map.containsKey(alphaCDR3) )){
    			continue;
    		} else {
    			
    			// Get the betaCDR3 for the alpha CDR3
    			Integer betaCDR3 = cdr3AtoBMap.get(alphaCDR3);
    			
        		// Skip pairs where the beta CDR3 had no CDR1 match in the first pass or in the second pass
    			if(! (firstMatchCDR3toCDR1Map.containsKey(betaCDR3) && secondMatchCDR3toCDR1Map.containsKey(betaCDR3) )) {

                	continue;
    			} else {
        			
        			// Check if the first CDR1 match for one CDR3 is the same as the second match for the other CDR3
        			if( firstMatchCDR3toCDR1Map.get(alphaCDR3).equals(secondMatchCDR3toCDR1Map.get(betaCDR3)) && firstMatchCDR3toCDR1Map.get(betaCDR3).equals(secondMatchCDR3toCDR1Map.get(alphaCDR3)) ) {
        				// If so, fill output map with CDR1 pairs
    					dualMatchesMap.put(alphaCDR3, firstMatchCDR3toCDR1Map.get(alphaCDR3));
    					dualMatchesMap.put(betaCDR3, firstMatchCDR3toCDR1Map.get(betaCDR3));
        			}
    			}
    		}
    	}
    	System.out.println("Second pass mapping made. Dual CDR3/CDR1 pairings found.");
    	
    	// Mark stop time of algorithm
    	Instant stop = Instant.now();


    	// Display stats for first-run CDR3 and CDR1 pairing
    	System.out.println("RESULTS FOR FIRST PASS MATCHING");


    	// Initialise data containers. Begin with the first-run results
    	List<List<String>> allResults = new ArrayList<List<String>>();
    	
    	// Initialise total correct match count
    	Integer trueCount = 0;
    	
    	// Iterate through the CDR3 alpha/beta pairs, two keys at a time
    	Iterator iter = firstMatchesMap.keySet().iterator();
    	// Reads two keys per pass, alpha then beta, matching the pairwise insertion above. An odd
    	// key count would make the second next() throw NoSuchElementException.
    	while(iter.hasNext()) {	
    		// Initialise the truth value as false to be switched to true if proven correct
    		Boolean proven = false;
    		
    		// Create a container for the data from one cell
    		List<String> tmp = new ArrayList<String>();
    		
    		// Fill the container with data ordered according to header
    		tmp.add(iter.next().toString());
    		tmp.add(iter.next().toString());
    		// Keys pass through the row as strings and are parsed back with Integer.valueOf for
    		// the map lookups.
    		tmp.add(firstMatchesMap.get(Integer.valueOf(tmp.get(0))).toString());
    		tmp.add(firstMatchesMap.get(Integer.valueOf(tmp.get(1))).toString());
    		
    		// Check the matched CDR1s against the known CDR1s of the CDR3 alpha and beta,
    		// in either order
			if(alphaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(0))).equals(Integer.valueOf(tmp.get(2)))) {
				if(betaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(1))).equals(Integer.valueOf(tmp.get(3)) )) {
					proven = true;
				}
			} else {
				// Reached only when the alpha's known CDR1 is not in column 2, and then the
				// swapped order is tried. If the alpha matches column 2 but the beta fails column
				// 3, the swapped order is not tried.
				if(alphaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(0))).equals(Integer.valueOf(tmp.get(3)) )) {
					if(betaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(1))).equals(Integer.valueOf(tmp.get(2)) )) {
						proven = true;
					}
				}
			}
    		
    		// When true or false has been inserted, add it to the data line
    		tmp.add(proven.toString());
    		
    		// Add the data line to the results table
    		allResults.add(tmp);
    		
    		// Update true positives if truth is proven
    		if(proven) {
    			trueCount++;
    		}
    	}
    	
    	// Initialise comments for the results
    	List<String> comments = new ArrayList<String>();
    	
    	// Record plate stats and algorithm degree of success
    	comments.add("Plate size: " + samplePlate.getSize() + " wells");
    	comments.add("Previous pairs found: " + previousMatches.size());
    	comments.add("CDR1 matches attempted: " + allResults.size());
    	// Counts rows per previous pair. Each row is one alpha/beta pair, so 300 rows from 400
    	// previous pairs give 0.75. With no rows, correctRate below is 0/0 and prints NaN.
    	double attemptRate = (double) allResults.size() / previousMatches.size();
    	comments.add("Matching attempt rate: " + attemptRate);
    	comments.add("Number of correct matches: " + trueCount);
    	double correctRate = (double) trueCount / allResults.size();
    	comments.add("Correct matching rate: " + correctRate);
    	
    	// Set up number formatter
    	NumberFormat nf = NumberFormat.getInstance(Locale.US);

    	// Calculate time elapsed and add it to the total previous runtime
    	Duration time = Duration.between(start, stop);
    	// Adds the CDR3 matching time carried by priorResult.
    	time = time.plus(previousTime);
    	comments.add("Simulation time: " + nf.format(time.toSeconds()) + " seconds");
    	
    	// Print info to terminal
    	for(String s : comments) {
    		System.out.println(s);
    	}
    	
    	// Create header for the results tables
    	List<String> headers = new ArrayList<String>();

    	headers.add("CDR3 alpha");
    	headers.add("CDR3 beta");
    	headers.add("first matched CDR1");
    	headers.add("second matched CDR1");
    	headers.add("Correct match?");
    	
    	// Pack data into custom object
    	MatchingResult firstTest = new MatchingResult(samplePlate.getSourceFileName(), comments, headers, allResults, firstMatchesMap, time);
    	
    	
    	// Display stats for dual-run CDR3 and CDR1 pairing
    	System.out.println("RESULTS FOR SECOND PASS MATCHING");

    	// Create a new data container for the validated dual-matching test
    	allResults = new ArrayList<List<String>>();

    	// Fill the data container with the test data
    	trueCount = 0;
    	iter = dualMatchesMap.keySet().iterator();
    	while(iter.hasNext()) {	
    		Boolean proven = false;
    		List<String> tmp = new ArrayList<String>();
    		tmp.add(iter.next().toString());
    		tmp.add(iter.next().toString());
    		tmp.add(dualMatchesMap.get(Integer.valueOf(tmp.get(0))).toString());
    		tmp.add(dualMatchesMap.get(Integer.valueOf(tmp.get(1))).toString());
			if(alphaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(0))).equals(Integer.valueOf(tmp.get(2)))) {
				if(betaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(1))).equals(Integer.valueOf(tmp.get(3)) )) {
					proven = true;
				}
			} else {
				if(alphaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(0))).equals(Integer.valueOf(tmp.get(3)) )) {
					if(betaCDR3toCDR1Map.get(Integer.valueOf(tmp.get(1))).equals(Integer.valueOf(tmp.get(2)) )) {
						proven = true;
					}
				}
			}
    		tmp.add(proven.toString());
    		allResults.add(tmp);
    		if(proven) {
    			trueCount++;
    		}
    	}
    	
    	comments = new ArrayList<String>();
    	
    	// Record plate stats and algorithm degree of success
    	comments.add("Plate size: " + samplePlate.getSize() + " wells");
    	comments.add("Previous pairs found: " + previousMatches.size());
    	comments.add("High overlap threshold: " + highThreshold);
    	comments.add("Low overlap threshold: " + lowThreshold);
    	comments.add("CDR1 matches attempted: " + allResults.size());
    	attemptRate = (double) allResults.size() / previousMatches.size();
    	comments.add("Matching attempt rate: " + attemptRate);
    	comments.add("Number of correct matches: " + trueCount);
    	correctRate = (double) trueCount / allResults.size();
    	comments.add("Correct matching rate: " + correctRate);
    	// Reuses the elapsed time of the first pass, since both passes are timed together.
    	comments.add("Simulation time: " + nf.format(time.toSeconds()) + " seconds");
    	
    	// Print info to terminal
    	for(String s : comments) {
    		System.out.println(s);
    	}
    	System.out.println("Simulation time: " + nf.format(time.toSeconds()) + " seconds");

    	
    	// Pack data into custom object
    	MatchingResult dualTest = new MatchingResult(samplePlate.getSourceFileName(), comments, headers, allResults, dualMatchesMap, time);
    	
    	
    	// Element 0 is the first-pass result and element 1 the swap-validated second-pass result.
    	MatchingResult output[] = { firstTest, dualTest };
    	
		return output;
	}
	
	/**
	 * Fills rowPeptideCounts and columnPeptideCounts with the number of wells each kept peptide
	 * appears in. It also adds 1 to weights[r][c] for every well holding both peptides, so each
	 * cell ends as the overlap well count. Peptides missing from allRowPeptides or
	 * allColumnPeptides get neither a count nor a matrix cell. The count maps are added to with
	 * merge, so they must be empty on entry, and weights must be sized rows by columns and start
	 * at zero.
	 */
	private static void countPeptidesAndFillMatrix(Plate samplePlate, Map<Integer, Integer> allRowPeptides, Map<Integer, Integer> allColumnPeptides,
			Map<Integer, Integer> rowPeptideToVertexMap, Map<Integer, Integer> columnPeptideToVertexMap, 
			int[] rowPeptideIndices, int[] colPeptideIndices, Map<Integer, Integer> rowPeptideCounts,
			Map<Integer, Integer> columnPeptideCounts, double[][] weights) {
		
		// Initialise containers for row and column peptide counts on each well for counting
    	Map<Integer, Integer> wellNRowPeptides = null;
    	Map<Integer, Integer> wellNColumnPeptides = null;
    	
    	// Cache vertex offset between row and column vertex map values
    	int vertexStartValue = rowPeptideToVertexMap.size();
    	
    	// Get size of plate for iterating over wells
    	int numWells = samplePlate.getSize();
    	
    	// Go through all wells
    	for(int n = 0; n < numWells; n++) {
    		wellNRowPeptides = samplePlate.assayWellsPeptideP(n, rowPeptideIndices);
    		for(Integer rowPeptide: wellNRowPeptides.keySet()) {
    			if( allRowPeptides.containsKey(rowPeptide)){
    				// A peptide is a key of the per-well map at most once, so each well adds at
    				// most 1 to its count.
    				rowPeptideCounts.merge(rowPeptide, 1, (oldValue, newValue) -> oldValue + newValue);
    			}
    		}
    		wellNColumnPeptides = samplePlate.assayWellsPeptideP(n, colPeptideIndices);
    		for(Integer colPeptide: wellNColumnPeptides.keySet()) {
    			if( allColumnPeptides.containsKey(colPeptide)){
    				columnPeptideCounts.merge(colPeptide, 1, (oldValue, newValue) -> oldValue + newValue);
    			}
    		}
    		
    		// Count the well as shared by every row peptide and column peptide present in it
    		// (column vertex numbers are shifted back by the row vertex offset)
    		for(Integer i: wellNRowPeptides.keySet()) {
    			if( allRowPeptides.containsKey(i)) {
    				for(Integer j: wellNColumnPeptides.keySet()) {
    					if( allColumnPeptides.containsKey(j)) {
    						// The row index is the row vertex number itself, and the column index
    						// is the column vertex number minus the row count. This only lines up
    						// when row vertices run 0..R-1 and column vertices run R..R+C-1, as
    						// makeVertexToPeptideMap builds them. Example: 3 row peptides take
    						// vertices 0-2, so column vertex 4 lands in column 1.
    						weights[rowPeptideToVertexMap.get(i)][columnPeptideToVertexMap.get(j) - vertexStartValue] += 1.0;
    					}
    				}
    			}
    		}
    	}
	}
	
	/*
	 * Filter edges having weights too high indicating peptides present in too many wells to be a plausible overlapping groups,
	 * or too low indicating a high noise source.
	 */
	private static void filterByOccupancyThreshold(SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph, int low, int high) {
		for( DefaultWeightedEdge e : graph.edgeSet()){
			// Edges are zeroed rather than removed, so they stay in the graph. Weights here are
			// overlap well counts, and a weight equal to low or high is kept.
			if(graph.getEdgeWeight(e) > high || graph.getEdgeWeight(e) < low) {
    			graph.setEdgeWeight(e, 0.0);
    		}
		}
	}

	/*
	 * Filters elements in the occurrence map that are present in fewer than low wells
	 * or in more than high wells
	 */
	private static void filterByOccupancyThreshold(Map<Integer, Integer> wellMap, int low, int high) {
		// Removal is deferred until the key scan ends, so the map is not changed while its keySet
		// is being iterated.
		List<Integer> noise = new ArrayList<Integer>();
		for(Integer k : wellMap.keySet()) {
			// Both bounds are inclusive: counts equal to low or high are kept.
			if( wellMap.get(k) > high ||  wellMap.get(k) < low) {
				noise.add(k);
			}
		}
		for(Integer k: noise) {
			wellMap.remove(k);
		}
	}
	
	/*
	 *  Filter edges where chains occupancy differ too much
	 */
	private static void filterByRelativeOccupancy(SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph, Map<Integer, Integer> alphaWellCounts,
			Map<Integer, Integer> betaWellCounts, Map<Integer, Integer> plateVtoAMap, Map<Integer, Integer> plateVtoBMap, Integer maxOccupancyDifference) {
		for(DefaultWeightedEdge e : graph.edgeSet()) {
			// The source is looked up only in the alpha map and the target only in the beta map,
			// so edges must run from the first partition to the second.
			Integer alphaOcc = alphaWellCounts.get(plateVtoAMap.get(graph.getEdgeSource(e)));
			Integer betaOcc = betaWellCounts.get(plateVtoBMap.get(graph.getEdgeTarget(e)));
			// The limit is exclusive: a difference equal to maxOccupancyDifference already zeroes
			// the edge. Example: counts 30 and 18 with a limit of 12 differ by 12, so the edge is
			// zeroed.
			if(Math.abs(alphaOcc - betaOcc) >= maxOccupancyDifference) {
				graph.setEdgeWeight(e, 0.0);
			}
		}
	}

	/*
	 * Filters edges that share too small a fraction of their wells to be plausibly correctly paired. 
	 */
	private static void filterByOverlapSize(SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph, Map<Integer, Integer> alphaWellCounts,
			Map<Integer, Integer> betaWellCounts, Map<Integer, Integer> plateVtoAMap, Map<Integer, Integer> plateVtoBMap, Integer minOverlapPercent) {
		for(DefaultWeightedEdge e : graph.edgeSet()) {
			Integer alphaOcc = alphaWellCounts.get(plateVtoAMap.get(graph.getEdgeSource(e)));
			Integer betaOcc = betaWellCounts.get(plateVtoBMap.get(graph.getEdgeTarget(e)));
			double weight = graph.getEdgeWeight(e);
			double min = (double)minOverlapPercent / 100;  
			// Both chains must share at least minOverlapPercent of their own wells with the
			// partner. Example: alpha in 20 wells, beta in 25, overlap 18 and minOverlapPercent
			// 80. Then 18/20 = 0.9 passes but 18/25 = 0.72 fails, so the edge is zeroed. An edge
			// already at 0.0 stays at 0.0.
			if(weight / alphaOcc < min || weight / betaOcc < min) {
				graph.setEdgeWeight(e, 0.0);
			}
		}
	}
	
	// Make a map that can be used to lookup the other chain value. Mainly used for cell peptide maps
	// Can use same index value to create a self-peptide map when assigning the same value to both index params
	private static Map<Integer, Integer> makePeptideToPeptideMap(List<Integer[]> cells, int keyPeptideIndex, int valuePeptideIndex) {
		// A repeated key peptide keeps the value from the last cell in the list.
		Map<Integer, Integer> keyPeptideToValuePeptideMap = new HashMap<Integer, Integer>();
		for(Integer[] cell : cells) {
			keyPeptideToValuePeptideMap.put(cell[keyPeptideIndex], cell[valuePeptideIndex]);
		}
		return keyPeptideToValuePeptideMap;
	}
	
	/**
	 * Gives each peptide key a consecutive vertex number starting at startValue. Example: three
	 * peptides with startValue 5 get vertices 5, 6 and 7. Which peptide gets which number follows
	 * the key order of the input map.
	 */
	private static Map<Integer, Integer> makeVertexToPeptideMap(Map<Integer, Integer> peptides, Integer startValue){
		
		// Create empty map
		Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
		
		// Initialise value tracking vertex index on a map
		Integer index = startValue;
		
		// For each peptide, fill map with the vertex and peptide value, then increment index
		for(Integer k: peptides.keySet()) {
			
			// Insert vertex-peptide tuple
			map.put(index, k);
			
			// Increase index for map vertex value after insertion
			index++;
		}
		return map;
	}
	
	// Use to make inverse map to vertexPeptideMap
	private static Map<Integer, Integer> invertVertexMap(Map<Integer, Integer> map){
		// Create inverse maps
		Map<Integer, Integer> inverse = new HashMap<Integer, Integer>();
		for(Integer k: map.keySet()) {
			// Values must be unique, because a repeated value keeps only the last key seen.
			inverse.put(map.get(k), k);
		}
		return inverse;
	}
}
