/*
 * Shows a fading popup built from layout_popup over the activity's content view, with a title, a
 * link-enabled description and one or two buttons. The setters return the same instance, so calls
 * can be chained before show() or showWithCallback(). Those attach the popup to
 * android.R.id.content and fade it in over 400 ms. A click on either button first starts the
 * fade-out removal and then reports to the stored AlertCallback, if there is one; forceRemove()
 * detaches the popup at once without animating.
 */
package com.dorledor.global.customviews;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorledor.global.R;
import com.dorledor.global.interfaces.AlertCallback;

public class AlertView
{
	private Activity  activity;
	private FrameLayout alertLayout;
	/**
	 * Set by showWithCallback and read on a button click; when it is null, a click only closes the
	 * popup.
	 */
	private AlertCallback alertCallback;
	
	public AlertView(Activity activity)
	{
		this.activity = activity;
		// With a null activity the layout is never inflated; setTitle checks for that and then
		// does nothing.
		if (this.activity != null)
		{
			LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			alertLayout = (FrameLayout) layoutInflater.inflate(R.layout.layout_popup , null);
			// The negative button stays hidden until setNegativeButtonTitle gives it text, so a
			// plain alert shows only the positive button.
			alertLayout.findViewById(R.id.negative_button).setVisibility(View.GONE);
			alertLayout.findViewById(R.id.negative_button).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					remove();
					
					if (alertCallback != null) 
					{
						alertCallback.onNegativeCallback();
					}
				}
			});
			
			alertLayout.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					remove();
					
					if (alertCallback != null) 
					{
						alertCallback.onPositiveCallback();
					}
				}
			});
		}
	}
	
	public void remove()
	{
		// Fades the popup to fully transparent over 400 ms, then detaches it from the content view
		// when the fade ends or is cancelled, so an interrupted fade still removes it. The parent
		// check stops a second removal from acting on a view that is already gone.
		alertLayout.animate().setDuration(400).setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
			}
			
			@Override
			public void onAnimationEnd(Animator animation)
			{
				if ((alertLayout != null) && alertLayout.getParent() != null)
				{
					ViewGroup vg = (ViewGroup) ( activity.findViewById(android.R.id.content));
					vg.removeView(alertLayout);
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation)
			{
				if ((alertLayout != null) && alertLayout.getParent() != null)
				{
					ViewGroup vg = (ViewGroup) (activity.findViewById(android.R.id.content));
					vg.removeView(alertLayout);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}
		}).alpha(0);
	}
	
	public void forceRemove()
	{
		// Detaches immediately; does nothing if the popup was never shown or has already been
		// removed.
		if ((alertLayout != null) && alertLayout.getParent() != null)
		{
			ViewGroup vg = (ViewGroup) (activity.findViewById(android.R.id.content));
			vg.removeView(alertLayout);
		}
	}
	public AlertView setTitle(CharSequence title)
	{
		if (alertLayout != null)
		{
			TextView tvTitle = (TextView)alertLayout.findViewById(R.id.alert_title);
			tvTitle.setText(title);
		}
		return this;	
	}
	public AlertView setDescription(CharSequence description)
	{
		
		TextView tvDescription = ((TextView) alertLayout.findViewById(R.id.alert_description));
		tvDescription.measure(0, 0);   
		tvDescription.getMeasuredWidth();

		
		tvDescription.setText((description != null) ? description : "");
		tvDescription.setMovementMethod(new ScrollingMovementMethod());
		tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
		return this;
	}
	
	public AlertView setNegativeButtonTitle(int id)
	{
		String negativeButtonText = this.activity.getString(id);
		((Button) alertLayout.findViewById(R.id.negative_button)).setText(negativeButtonText);
		alertLayout.findViewById(R.id.negative_button).setVisibility(View.VISIBLE);
		
		return this; 
	}
	
	public AlertView setPositiveButtonTitle(int id)
	{
		String positiveButtonText = this.activity.getString(id);
		((Button) alertLayout.findViewById(R.id.positive_button)).setText(positiveButtonText);
		return this;
	}
	
	public void show()
	{
		showWithCallback(null);
	}
	
	public void showWithCallback(AlertCallback callback)
	{
		this.alertCallback = callback;
		
		// Starts fully transparent so the fade-in below runs from invisible to opaque.
		alertLayout.setAlpha(0); 
		ViewGroup vg = (ViewGroup) (activity.findViewById(android.R.id.content));
		vg.addView(alertLayout);
		
		// setListener(null) drops the removal listener that an earlier remove() left on this
		// view's animator; otherwise the end of this fade-in would detach the popup again.
		alertLayout.animate().setDuration(400).setListener(null).alpha(1);
	}
}
