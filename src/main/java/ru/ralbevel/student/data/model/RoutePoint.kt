/*
 * Describes one exam-route point: its number, type, map coordinates, video, study notes, mistakes,
 * pdd_refs, scheme image, difficulty and a studied flag.
 */
package ru.ralbevel.student.data.model

import com.google.gson.annotations.JsonAdapter

/**
 * Every parameter has a default, so Kotlin also emits a no-arg constructor; studied is read
 * through FlexibleBooleanAdapter rather than as a plain boolean.
 */
data class RoutePoint(
    val id: Int = 0,
    val point_number: Int = 0,
    val title: String? = null,
    val point_type: String? = null,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val video_url: String? = null,
    val video_title: String? = null,
    val video_thumb: String? = null,
    val description: String? = null,
    val action_steps: List<String>? = null,
    val common_mistakes: List<String>? = null,
    val pdd_refs: List<String>? = null,
    val scheme_image_url: String? = null,
    val difficulty: String? = null,
    @JsonAdapter(FlexibleBooleanAdapter::class)
    val studied: Boolean = false
)
