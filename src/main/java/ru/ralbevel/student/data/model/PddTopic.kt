/*
 * One topic with its content, status and scores; is_read is decoded through
 * FlexibleBooleanAdapter.
 */
package ru.ralbevel.student.data.model

import com.google.gson.annotations.JsonAdapter

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson leaves missing keys
 * at these defaults.
 */
data class PddTopic(
    val id: Int = 0,
    val category_id: Int = 0,
    val slug: String? = null,
    val title: String? = null,
    val content: String? = null,
    val image_url: String? = null,
    val sort_order: Int = 0,
    val status: String? = null,
    val best_score_percent: Int = 0,
    val question_count: Int = 0,
    val category_label: String? = null,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val is_read: Boolean = false
)
