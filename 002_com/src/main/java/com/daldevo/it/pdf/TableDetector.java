package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Detects tables on a page from rulings.
 *
 * <p>
 * The rulings are grouped into connected components by their intersections;
 * each component yields a set of x-breakpoints and y-breakpoints, which form a
 * grid; grid cells that are not separated by rulings are merged into spanning
 * cells (row/column span).
 * </p>
 *
 * <p>
 * {@link #filterTables(List, List)} then drops grids in which too many cells
 * hold several text lines that overlap vertically.
 * </p>
 */
public final class TableDetector {
	/** Distance within which ruling coordinates are treated as the same. */
	private static final float SNAP = 1.5F;

	/**
	 * xs and ys are ascending breakpoints. Each cell is {row0, col0, row1, col1}, inclusive grid
	 * indexes, sorted by row then column. The arrays are handed out as held.
	 */
	public record Table(float[] xs, float[] ys, List<int[]> cells) {
		public float left() {
			return xs[0];
		}

		public float right() {
			return xs[xs.length - 1];
		}

		public float top() {
			return ys[0];
		}

		public float bottom() {
			return ys[ys.length - 1];
		}

		public float[] getXs() {
			return xs;
		}

		public float[] getYs() {
			return ys;
		}

		public List<int[]> getCells() {
			return cells;
		}
		
		public boolean contains(float x, float y) {
			return x >= left() && x <= right() && y >= top() && y <= bottom();
		}

		public double area() {
			return (double) (right() - left()) * (bottom() - top());
		}

		/**
		 * Cell, possibly spanning, that covers the grid position of the point.
		 *
		 * @return {@code {row0, col0, row1, col1}} or {@code null} if no cell covers it
		 */
		public int[] cellAt(float x, float y) {
			// findInterval clamps, so points outside the grid land in edge cells. Callers test
			// contains first.
			int col = findInterval(xs, x);
			int row = findInterval(ys, y);
			for (int[] cell : cells) {
				if (row >= cell[0] && row <= cell[2] && col >= cell[1] && col <= cell[3]) {
					return cell;
				}
			}
			return null;
		}
	}

	/** Finds tables on a page. */
	public static List<Table> detectTables(List<PageContent.Ruling> rulings) {
		List<PageContent.Ruling> vertical = new ArrayList<>();
		List<PageContent.Ruling> horizontal = new ArrayList<>();
		for (PageContent.Ruling ruling : rulings) {
			(ruling.isVertical() ? vertical : horizontal).add(ruling);
		}
		// Union-find indexes put the vertical list first, then horizontal at offset
		// vertical.size().
		int total = vertical.size() + horizontal.size();
		int[] component = new int[total];
		for (int i = 0; i < total; i++) {
			component[i] = i;
		}
		for (int v = 0; v < vertical.size(); v++) {
			PageContent.Ruling verticalRuling = vertical.get(v);
			for (int h = 0; h < horizontal.size(); h++) {
				PageContent.Ruling horizontalRuling = horizontal.get(h);
				// Crossing allows 2 units of slack past either ruling's end.
				boolean crosses = horizontalRuling.position() >= verticalRuling.start() - 2F
						&& horizontalRuling.position() <= verticalRuling.end() + 2F
						&& verticalRuling.position() >= horizontalRuling.start() - 2F
						&& verticalRuling.position() <= horizontalRuling.end() + 2F;
				if (crosses) {
					unite(component, v, vertical.size() + h);
				}
			}
		}
		List<Table> tables = new ArrayList<>();
		boolean[] visited = new boolean[total];
		for (int i = 0; i < total; i++) {
			int root = findRoot(component, i);
			if (visited[root]) {
				continue;
			}
			visited[root] = true;
			List<PageContent.Ruling> componentV = new ArrayList<>();
			List<PageContent.Ruling> componentH = new ArrayList<>();
			for (int k = 0; k < total; k++) {
				if (findRoot(component, k) != root) {
					continue;
				}
				if (k < vertical.size()) {
					componentV.add(vertical.get(k));
				} else {
					componentH.add(horizontal.get(k - vertical.size()));
				}
			}
			// Components with fewer than two rulings of either kind yield no table.
			Table table = buildTable(componentV, componentH);
			if (table != null) {
				tables.add(table);
			}
		}
		tables.sort(Comparator.comparingDouble(Table::top));
		return tables;
	}

	/**
	 * Drops grids in which too large a share of the cells with text holds two or
	 * more vertically overlapping lines.
	 */
	public static List<Table> filterTables(List<Table> tables, List<TextLine> lines) {
		List<Table> accepted = new ArrayList<>();
		for (Table table : tables) {
			// Keyed by array identity. cellAt returns the same cell array for every point in that
			// cell.
			Map<int[], List<TextLine>> cellLines = new IdentityHashMap<>();
			for (TextLine line : lines) {
				if (!table.contains(line.getCenterX(), line.getCenterY())) {
					continue;
				}
				int[] cell = table.cellAt(line.getCenterX(), line.getCenterY());
				if (cell != null) {
					cellLines.computeIfAbsent(cell, key -> new ArrayList<>()).add(line);
				}
			}
			int total = 0;
			int stacked = 0;
			// One column: a cell counts with one stack, and the table is rejected at ≥ 50%.
			// Otherwise a cell needs two stacks and rejection is at ≥ 30%. With 10 text cells, 3
			// stacked rejects a multi-column grid, while a single column needs 5.
			boolean singleColumn = table.getXs().length == 2;
			for (List<TextLine> inCell : cellLines.values()) {
				total++;
				int requiredStack = 2;
				if(singleColumn) {
					requiredStack = 1;
				}
				if (countStackedLines(inCell) >= requiredStack) {
					stacked++;
				}
			}
			// A grid with no text in any cell is always kept.
			boolean rejected = total > 0
					&& (singleColumn ? stacked * 2 >= total : stacked * 10 >= total * 3);
			if (!rejected) {
				accepted.add(table);
			}
		}
		return accepted;
	}

	/**
	 * Number of <em>stacks</em> of two or more lines vertically overlapping inside
	 * one cell.
	 */
	private static int countStackedLines(List<TextLine> cellLines) {
		List<TextLine> byY = new ArrayList<>(cellLines);
		byY.sort(Comparator.comparingDouble(TextLine::getCenterY));
		int stacks = 0;
		float runTop = 0;
		float runBottom = 0;
		int runSize = 0;
		// Lines sorted by centre are merged greedily into runs. A run is counted once, when it
		// reaches two lines.
		for (TextLine line : byY) {
			float overlap = Math.min(runBottom, line.getBottom()) - Math.max(runTop, line.getY());
			if (runSize > 0 && overlap >= 0.5F * Math.min(runBottom - runTop, line.getHeight())) {
				runTop = Math.min(runTop, line.getY());
				runBottom = Math.max(runBottom, line.getBottom());
				runSize++;
				if (runSize == 2) {
					stacks++;
				}
			} else {
				runTop = line.getY();
				runBottom = line.getBottom();
				runSize = 1;
			}
		}
		return stacks;
	}

	private static Table buildTable(List<PageContent.Ruling> vertical, List<PageContent.Ruling> horizontal) {
		if (vertical.size() < 2 || horizontal.size() < 2) {
			return null;
		}
		// Positions of the vertical list become xs, and those of the horizontal list become ys.
		float[] xs = clusterCoordinates(vertical);
		float[] ys = clusterCoordinates(horizontal);
		if (xs.length < 2 || ys.length < 2) {
			return null;
		}
		int rows = ys.length - 1;
		int cols = xs.length - 1;
		// horizontalBlocked[row][x boundary]: rulings at xs[c] cover row r
		boolean[][] horizontalBlocked = new boolean[rows][xs.length];
		// verticalBlocked[y boundary][column]: rulings at ys[r] cover column c
		boolean[][] verticalBlocked = new boolean[ys.length][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < xs.length; c++) {
				horizontalBlocked[r][c] = isSpanCovered(vertical, xs[c], ys[r], ys[r + 1]);
			}
		}
		for (int r = 0; r < ys.length; r++) {
			for (int c = 0; c < cols; c++) {
				verticalBlocked[r][c] = isSpanCovered(horizontal, ys[r], xs[c], xs[c + 1]);
			}
		}
		// Neighbouring elementary cells merge unless at least half of the boundary between them is
		// covered by rulings.
		int[] component = new int[rows * cols];
		for (int i = 0; i < component.length; i++) {
			component[i] = i;
		}
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				if (c + 1 < cols && !horizontalBlocked[r][c + 1]) {
					unite(component, r * cols + c, r * cols + c + 1);
				}
				if (r + 1 < rows && !verticalBlocked[r + 1][c]) {
					unite(component, r * cols + c, (r + 1) * cols + c);
				}
			}
		}
		List<int[]> cells = new ArrayList<>();
		int[][] bounds = new int[component.length][];
		int[] sizes = new int[component.length];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int root = findRoot(component, r * cols + c);
				if (bounds[root] == null) {
					bounds[root] = new int[] { r, c, r, c };
				} else {
					bounds[root][0] = Math.min(bounds[root][0], r);
					bounds[root][1] = Math.min(bounds[root][1], c);
					bounds[root][2] = Math.max(bounds[root][2], r);
					bounds[root][3] = Math.max(bounds[root][3], c);
				}
				sizes[root]++;
			}
		}
		for (int root = 0; root < component.length; root++) {
			if (bounds[root] == null) {
				continue;
			}
			// A component whose cell count is below its bounding area, such as an L shape, is not
			// a rectangle.
			long area = (long) (bounds[root][2] - bounds[root][0] + 1) * (bounds[root][3] - bounds[root][1] + 1);
			if (area == sizes[root]) {
				cells.add(bounds[root]);
				continue;
			}
			// A component that does not fill its bounding rectangle is split back
			// into elementary cells
			for (int r = bounds[root][0]; r <= bounds[root][2]; r++) {
				for (int c = bounds[root][1]; c <= bounds[root][3]; c++) {
					if (findRoot(component, r * cols + c) == root) {
						cells.add(new int[] { r, c, r, c });
					}
				}
			}
		}
		cells.sort(Comparator.comparingInt((int[] cell) -> cell[0]).thenComparingInt(cell -> cell[1]));
		return new Table(xs, ys, cells);
	}

	/** Groups near-equal coordinates, returns the sorted list of group means. */
	private static float[] clusterCoordinates(List<PageContent.Ruling> rulings) {
		float[] values = new float[rulings.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = rulings.get(i).position();
		}
		Arrays.sort(values);
		float[] grouped = new float[values.length];
		int count = 0;
		int groupStart = 0;
		for (int i = 1; i <= values.length; i++) {
			// Chains values whose consecutive differences are ≤ SNAP, so a group can span more
			// than SNAP. 10, 11 and 12.4 give one group with mean ≈ 11.13. Empty input gives an
			// empty array.
			if (i == values.length || values[i] - values[i - 1] > SNAP) {
				float sum = 0;
				for (int j = groupStart; j < i; j++) {
					sum += values[j];
				}
				grouped[count++] = sum / (i - groupStart);
				groupStart = i;
			}
		}
		return Arrays.copyOf(grouped, count);
	}

	/**
	 * Checks whether the parallel rulings at {@code coordinate} cover at least half
	 * of the span {@code [from, to]} together.
	 */
	private static boolean isSpanCovered(List<PageContent.Ruling> rulings, float coordinate, float from, float to) {
		float span = to - from;
		// A zero or negative span counts as covered.
		if (span <= 0) {
			return true;
		}
		List<float[]> intervals = new ArrayList<>();
		for (PageContent.Ruling ruling : rulings) {
			if (Math.abs(ruling.position() - coordinate) <= SNAP) {
				float start = Math.max(from, ruling.start());
				float end = Math.min(to, ruling.end());
				if (end > start) {
					intervals.add(new float[] { start, end });
				}
			}
		}
		// Sorted by start, so overlaps are counted once. Over 0..10, [0,3] and [2,6] cover 6,
		// which is ≥ 5.
		intervals.sort(Comparator.comparingDouble(x -> x[0]));
		float covered = 0;
		float coveredTo = from;
		for (float[] interval : intervals) {
			float start = Math.max(interval[0], coveredTo);
			if (interval[1] > start) {
				covered += interval[1] - start;
				coveredTo = interval[1];
			}
		}
		return covered >= 0.5F * span;
	}

	/** Index of the grid interval containing {@code value}. */
	static int findInterval(float[] breakpoints, float value) {
		// A miss gives the interval left of the insertion point; an exact hit gives the interval
		// starting there. Results are clamped to 0..length-2. With {0,10,20}: 5 → 0, 20 → 1, -3 →
		// 0.
		int index = Arrays.binarySearch(breakpoints, value);
		if (index < 0) {
			index = -index - 2;
		}
		return Math.max(0, Math.min(index, breakpoints.length - 2));
	}

	private static int findRoot(int[] component, int x) {
		while (component[x] != x) {
			// Path halving shortens later lookups.
			component[x] = component[component[x]];
			x = component[x];
		}
		return x;
	}

	private static void unite(int[] component, int a, int b) {
		int rootA = findRoot(component, a);
		int rootB = findRoot(component, b);
		if (rootA != rootB) {
			// No ranking; a's root is hung under b's.
			component[rootA] = rootB;
		}
	}
}
