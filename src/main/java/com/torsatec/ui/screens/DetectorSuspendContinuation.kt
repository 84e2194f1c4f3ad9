package com.torsatec.ui.screens
