package com.syronor.minder.Widget;

import android.content.Context;

//Class used to have a common place to update all widgets at the same time,
//allowing the same call from any context.
public class WidgetUpdater
{
    public static void UpdateWidgets(Context context)
    {
        //Full Widget
        AppWidgetFull.UpdateWidget(context);

        //Panic Saw Widget
        AppWidgetPanicSaw.UpdateWidget(context);
    }
}
