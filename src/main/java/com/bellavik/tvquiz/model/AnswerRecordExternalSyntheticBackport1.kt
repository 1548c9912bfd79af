package com.bellavik.tvquiz.model
