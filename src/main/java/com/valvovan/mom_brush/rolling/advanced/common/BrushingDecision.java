/*
 * Lists the brushing rule of each of the 25 movie parts as one number that BM.decide splits again:
 * hundreds the position, tens the stroke direction, units the pose, e.g. rule(POSITION_UPPER,
 * DIRECTION_DOWN, POSE_RIGHT) = 211. getBrushingDecisionRule indexes the table and returns -1
 * outside it, which BM.setDecisionRule takes as no rule. The class holds no state beyond the
 * constant table, so its singleton only gives callers one point of access.
 */
package com.valvovan.mom_brush.rolling.advanced.common;

/**
 * @brief		The brushing rule of each movie part (Globals.RES_MOVIE index 0..24), as BM's decision
 *				reads it: rule = position * 100 + direction * 10 + pose, -1 for no rule.
 *
 * Parts by region (rolling method, strokes from the gum to the crown):
 *   0 upper left chewing, 1-2 upper outer left, 3 upper outer front, 4-5 upper outer right,
 *   6 upper right chewing, 7 lower right chewing, 8-9 lower outer right, 10 lower outer front,
 *   11-12 lower outer left, 13 lower left chewing, 14-15 lower inner left, 16 lower inner front,
 *   17-18 lower inner right, 19-20 upper inner right, 21 upper inner front, 22-23 upper inner left,
 *   24 tongue.
 */
public class BrushingDecision {
	/** Position: the handle's pitch, head above (+) or below (-) the grip. */
	public static final int POSITION_LEVEL = 1;			// -15..15 degrees: chewing surfaces, tongue
	public static final int POSITION_UPPER = 2;			// 15..55: upper teeth
	public static final int POSITION_LOWER = 3;			// -55..-15: lower teeth
	public static final int POSITION_UPPER_STEEP = 4;	// 55 and above: inner upper front
	public static final int POSITION_LOWER_STEEP = 5;	// -55 and below: inner lower front
	
	/** Direction of a stroke: up or down along gravity, or along the handle (left/right). */
	public static final int DIRECTION_DOWN = 1;
	/**
	 * BM.decide checks only for DOWN and UP; any other tens digit, HORIZONTAL included, is judged
	 * as a stroke along the handle.
	 */
	public static final int DIRECTION_UP = 2;
	public static final int DIRECTION_HORIZONTAL = 3;
	
	/** Pose: the quadrant the bristles face, by roll angle (0 up, 90 right, 180 down, 270 left). */
	public static final int POSE_UP = 0;
	/**
	 * Pose values equal the quadrant that BM computes as ((roll + 45) % 360) / 90.
	 */
	public static final int POSE_RIGHT = 1;
	public static final int POSE_DOWN = 2;
	public static final int POSE_LEFT = 3;
	
	/**
	 * The chewing rules come out as 130 upper and 132 lower.
	 */
	private static final int UPPER_CHEWING = rule(POSITION_LEVEL, DIRECTION_HORIZONTAL, POSE_UP);
	private static final int LOWER_CHEWING = rule(POSITION_LEVEL, DIRECTION_HORIZONTAL, POSE_DOWN);
	// outside the teeth the bristles face the middle of the mouth, inside they face the cheek
	private static final int UPPER_OUTER_LEFT = rule(POSITION_UPPER, DIRECTION_DOWN, POSE_RIGHT);
	/**
	 * Several names share one value: UPPER_OUTER_RIGHT, UPPER_INNER_LEFT and UPPER_OUTER_FRONT are
	 * all 213, and UPPER_OUTER_LEFT equals UPPER_INNER_RIGHT at 211, so the decision alone cannot
	 * tell those parts apart.
	 */
	private static final int UPPER_OUTER_RIGHT = rule(POSITION_UPPER, DIRECTION_DOWN, POSE_LEFT);
	private static final int UPPER_INNER_LEFT = rule(POSITION_UPPER, DIRECTION_DOWN, POSE_LEFT);
	private static final int UPPER_INNER_RIGHT = rule(POSITION_UPPER, DIRECTION_DOWN, POSE_RIGHT);
	/**
	 * The lower rules mirror the upper ones with POSITION_LOWER and upward strokes, giving 321 and
	 * 323.
	 */
	private static final int LOWER_OUTER_LEFT = rule(POSITION_LOWER, DIRECTION_UP, POSE_RIGHT);
	private static final int LOWER_OUTER_RIGHT = rule(POSITION_LOWER, DIRECTION_UP, POSE_LEFT);
	private static final int LOWER_INNER_LEFT = rule(POSITION_LOWER, DIRECTION_UP, POSE_LEFT);
	private static final int LOWER_INNER_RIGHT = rule(POSITION_LOWER, DIRECTION_UP, POSE_RIGHT);
	// front outside: the handle across the mouth from the right hand, bristles facing the teeth
	private static final int UPPER_OUTER_FRONT = rule(POSITION_UPPER, DIRECTION_DOWN, POSE_LEFT);
	private static final int LOWER_OUTER_FRONT = rule(POSITION_LOWER, DIRECTION_UP, POSE_LEFT);
	// front inside: the handle held steep, bristles facing forward
	private static final int UPPER_INNER_FRONT = rule(POSITION_UPPER_STEEP, DIRECTION_DOWN, POSE_UP);
	private static final int LOWER_INNER_FRONT = rule(POSITION_LOWER_STEEP, DIRECTION_UP, POSE_DOWN);
	/**
	 * This has the same value as LOWER_CHEWING, 132.
	 */
	private static final int TONGUE = rule(POSITION_LEVEL, DIRECTION_HORIZONTAL, POSE_DOWN);
	
	/**
	 * The index order must follow the part numbers in the class comment, and the array length, 25,
	 * is the bound that getBrushingDecisionRule checks.
	 */
	private static final int[] RULES = new int[] {
		UPPER_CHEWING,
		UPPER_OUTER_LEFT, UPPER_OUTER_LEFT, UPPER_OUTER_FRONT, UPPER_OUTER_RIGHT, UPPER_OUTER_RIGHT,
		UPPER_CHEWING,
		LOWER_CHEWING,
		LOWER_OUTER_RIGHT, LOWER_OUTER_RIGHT, LOWER_OUTER_FRONT, LOWER_OUTER_LEFT, LOWER_OUTER_LEFT,
		LOWER_CHEWING,
		LOWER_INNER_LEFT, LOWER_INNER_LEFT, LOWER_INNER_FRONT, LOWER_INNER_RIGHT, LOWER_INNER_RIGHT,
		UPPER_INNER_RIGHT, UPPER_INNER_RIGHT, UPPER_INNER_FRONT, UPPER_INNER_LEFT, UPPER_INNER_LEFT,
		TONGUE,
	};
	
	private static BrushingDecision m_instance = null;
	
	public static synchronized BrushingDecision getInstance() {
		if (m_instance == null) {
			m_instance = new BrushingDecision();
		}
		return m_instance;
	}
	
	/**
	 * The number decodes cleanly only while each field is a single digit 0..9.
	 */
	private static int rule(int position, int direction, int pose) {
		return position * 100 + direction * 10 + pose;
	}
	
	/**
	 * @return the rule of a movie part, -1 for a part outside 0..24
	 */
	public int getBrushingDecisionRule(int partId) {
		if (partId < 0 || partId >= RULES.length) {
			return -1;
		}
		return RULES[partId];
	}
}
