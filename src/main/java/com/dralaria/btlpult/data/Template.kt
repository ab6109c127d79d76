/*
 * Plain data with a template's id, name, column count and row list.
 */
package com.dralaria.btlpult.data

data class Template(
    val id: String,
    val name: String,
    val columns: Int,
    val rows: List<Int>
)
