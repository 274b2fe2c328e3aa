package com.brilezo.app.ui.screens

import com.brilezo.app.data.Project
import com.brilezo.app.data.Sponsor
import com.brilezo.app.data.Stats

/**
 * Home screen data: stats, four project lists and sponsors.
 */
private class HomeData(
    val stats: Stats,
    val featured: List<Project>,
    val ebooks: List<Project>,
    val templates: List<Project>,
    val community: List<Project>,
    val sponsors: List<Sponsor>
)
