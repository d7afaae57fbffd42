/*
 * Sets up the libGDX application and runs its frame loop. create builds an AssetManager that can
 * load .ttf files as BitmapFonts through FreeType, then passes it and the video popup listener to
 * a StageManager. Each render frame clears to red, draws and updates the stage the manager
 * returns, routes input to it, and handles the back key.
 */
package com.jalmeria.game;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGeneratorLoader;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;
import com.jalmeria.game.listeners.VideoPopupListener;
import com.jalmeria.game.stages.StageManager;

public class JalmeRia extends ApplicationAdapter {
	AssetManager assetManager;
	StageManager stageManager;

	VideoPopupListener videoPopupListener;

	public JalmeRia(VideoPopupListener videoPopupListener){
		this.videoPopupListener = videoPopupListener;
	}
	
	@Override
	public void create () {

		assetManager = new AssetManager();
		FileHandleResolver resolver = new InternalFileHandleResolver();
		FreeTypeFontGenerator.setMaxTextureSize(2048);
		// The generator loader is registered so the font loader can obtain generators, and the
		// ".ttf" suffix limits the FreeType loader to those BitmapFont files.
		assetManager.setLoader(FreeTypeFontGenerator.class, new FreeTypeFontGeneratorLoader(resolver));
		assetManager.setLoader(BitmapFont.class, ".ttf", new FreetypeFontLoader(resolver));

		stageManager = new StageManager(assetManager, videoPopupListener);
		// Catching the back key lets render react to it instead of the system.
		Gdx.input.setCatchBackKey(true);
	}

	@Override
	public void render () {
		Gdx.gl.glClearColor(1, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stageManager.getStage().draw();
		stageManager.getStage().act();
		// Input is reassigned every frame so it follows whichever stage getStage returns after a
		// switch.
		Gdx.input.setInputProcessor(stageManager.getStage());

		// Back returns to stage 1, or exits the app when already there
		if(Gdx.input.isKeyJustPressed(Input.Keys.BACK)) {
			if(stageManager.getActiveStage() != 1) {
				stageManager.setActiveStage(1);
			} else {
				Gdx.app.exit();
			}
		}
	}
	
	@Override
	public void dispose () {
		assetManager.dispose();
	}
}
