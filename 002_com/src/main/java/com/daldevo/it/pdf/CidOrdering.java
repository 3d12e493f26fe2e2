/*
 * Lists the character-collection orderings a CMap can report, with UNKNOWN as fallback.
 */
package com.daldevo.it.pdf;

public enum CidOrdering {UNKNOWN, GB1, CNS1, JAPAN1, KOREA1, UCS, KR, MANGA1}
