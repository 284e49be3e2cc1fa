/*
 * A text field for composing an SMS that recounts characters and SMS parts on every edit and draws
 * them as "characters/parts" in its top-right corner. onTextChanged classifies the text through
 * GSMDetectCharset, turns the count into parts with getNumOfMessages, and undoes any edit that
 * goes past the limit. onDraw reads the stored counts and places them using offsets for text sizes
 * 16 and 10, set through setTextInfoSize.
 */
package com.melsalia.free.sms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class SquareNameEditText extends EditText {
	
	private int numCharacters 	= 0;
	private int numMessages		= 0;
	/**
	 * Size of the counter text, not of the edited text; onDraw treats only 16 and 10 specially.
	 */
	private int textSize		= 16;
	private boolean isUnicode 	= false;

	public SquareNameEditText (Context context) {
        super(context);
    }

    public SquareNameEditText (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareNameEditText (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(android.graphics.Color.BLACK);

        p.setTextSize(textSize);
        p.setTypeface(Typeface.DEFAULT_BOLD);

        // Moves the counter further left as the count grows: 30 px under 10 characters, 40 from
        // 10, 56 above 100.
        int widthPixels = 30;
        
        if(numCharacters >= 10)
        	widthPixels = 40;        
        
        if(numCharacters > 100)
        	widthPixels = 56;        
        
        int heighPixels = 10;
        
        // At size 16 the baseline is 17 px. Any other size moves the counter 8 px right, with
        // baseline 15 for size 10 and 10 otherwise. For example, 120 characters at size 16 draw at
        // width minus 56, y 17.
        if(textSize == 16){
        	heighPixels = 17;
        }else{
        	widthPixels = widthPixels - 8;
        }
      
        
        if(textSize == 10)
        	heighPixels = 15;
        
        canvas.drawText(numCharacters+"/"+numMessages, getWidth() - widthPixels, heighPixels, p);
        
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        
        // Empty text resets the counts; the charset check below still runs on the empty string.
        if(text.length() == 0){
        	this.isUnicode 		= false;
        	this.numCharacters 	= 0;
        	this.numMessages 	= 0;
        }
        
        // A positive result is taken as the GSM-7 count, and a negative one means Unicode text,
        // counted by length; zero leaves the previous values.
        int countChar = GSMDetectCharset.isCharsetGSM7(text.toString());
        
        if(countChar > 0){
        	this.isUnicode 		= false;
        	this.numCharacters 	= countChar;
        	this.numMessages = getNumOfMessages(numCharacters, false);
        }
        else if(countChar < 0){
        	this.isUnicode 		= true;
        	this.numCharacters 	= text.length();
        	this.numMessages = getNumOfMessages(numCharacters, true);
        }
        	
        // A negative part count means the limit was passed, so the edit is undone by joining the
        // text before start+lengthBefore with the text from start+lengthAfter. For example,
        // inserting "X" at 1 in "ab" gives "aXb", which is rebuilt as "a"+"b". setText then calls
        // this method again with the restored text.
        if(this.numMessages < 0)
        {
        	String aux = text.toString();
        	String ini = aux.substring(0, start+lengthBefore); //Posicion del introducido
			aux = ini+ aux.substring(start+lengthAfter);
			setText(aux);
        	invalidate();
        }
        
    }
    
    /**
     * GSM-7 text fits 160 characters in one part, otherwise 153 per part rounded up: 161 gives
     * (161+152)/153 = 2, and 612 gives 4. Unicode uses count/80+1, so 100 gives 2. Counts above
     * 612 or 306 return -1.
     */
    private int	getNumOfMessages(int countChar, boolean isUnicode)
    {
    	int MAX_SMS					= 612;
        int MAX_SMS_UNICODE			= 306;
        
    	int numOfMessages = -1;
    	
    	if(!isUnicode)
    	{
    		if(countChar <= MAX_SMS)
    		{
    			numOfMessages = (countChar <= 160) ? 1 : (countChar+152)/153;
    		}
    	}
    	else
    	{
    		if(countChar <= MAX_SMS_UNICODE)
    		{
    			numOfMessages = countChar/(80)+1; 
    		}
    	}
    	return numOfMessages;
    }
    
    public int getNumOfCharacters()
	{
		return numCharacters;
	}

	public boolean isUnicodeParam()
	{
		return isUnicode;
	}

	public void setTextInfoSize(int size)
	{
		textSize = size;
	}
	
	public int getNumOffMessages()
	{
		return numMessages;
	}
	
	/**
	 * Counts parts for any text the same way as onTextChanged, without changing the field's state;
	 * empty text or a zero charset result gives 0.
	 */
	public int getNumOffMessagesFromString(String text)
	{
		int numOfMessages=0;
		
		if(text.length() == 0){
        	
        }
        else
        {
        	int countChar = GSMDetectCharset.isCharsetGSM7(text.toString());
        
        	if(countChar > 0){
 	    	
        		numOfMessages = getNumOfMessages(countChar, false);
        	}
        	else if(countChar < 0)
        		numOfMessages = getNumOfMessages(text.length(), true);
        }
		
		return numOfMessages;
	}
}
