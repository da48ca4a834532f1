package com.branetia.app.ui
