/*
 * Holds fatal and minor problem messages; all lists fatal ones first, and none holds only when
 * both lists are empty.
 */
package com.altatix.investigator.reasoning

data class Problems(
  val fatal: List<String> = emptyList(),
  val minor: List<String> = emptyList(),
) {
  val none: Boolean get() = fatal.isEmpty() && minor.isEmpty()
  val all: List<String> get() = fatal + minor
}
