package com.bellavik.tvquiz.quiz
