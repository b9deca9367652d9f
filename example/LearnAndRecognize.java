/*
 * Reads two PNG files named on the command line, learns the first as an object and looks for it in
 * the second, printing each match's model id, score and outline corners. The steps run in a fixed
 * order: add the image to a fresh model, generalize it, then give it to recognition. Recognition
 * answers an empty or ungeneralized model with a status instead of holding it, so skipping
 * generalizeModel would leave nothing to match.
 */
import com.pelnenor.graphics.PointD;
import com.pelnenor.images.NImage;
import com.pelnenor.sentisight.SEEngine;
import com.pelnenor.sentisight.SEModel;
import com.pelnenor.sentisight.SERecognitionDetails;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Learns an object from one PNG image and recognizes it in another, printing each recognition.
 */
public final class LearnAndRecognize {

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: LearnAndRecognize object.png scene.png");
			// Exit code 2 marks a usage error, before any image is read.
			System.exit(2);
		}
		SEEngine engine = new SEEngine();
		SEModel model = engine.createModel();
		NImage object = NImage.fromImage(ImageIO.read(new File(args[0])));
		System.out.println("learned " + args[0] + ": " + engine.getLearning().addToModel(model, object).getStatus());
		engine.getLearning().generalizeModel(model);
		// The model id is the object file's name without its folder, so a match of "dir/cup.png"
		// prints as model cup.png.
		engine.getRecognition().addModel(model, new File(args[0]).getName());
		// recognize returns false when no held model reaches the recognition threshold, and the
		// details list is then empty.
		if (!engine.getRecognition().recognize(NImage.fromImage(ImageIO.read(new File(args[1]))))) {
			System.out.println("nothing recognized in " + args[1]);
			return;
		}
		for (SERecognitionDetails details : engine.getRecognition().getRecognitionDetails()) {
			StringBuilder points = new StringBuilder();
			for (PointD point : details.getShape().getPoints()) {
				// %.0f rounds each corner to a whole pixel, so (20.4, 11.6) prints as (20, 12).
				points.append(String.format(" (%.0f, %.0f)", point.getX(), point.getY()));
			}
			System.out.printf("model %s, score %.3f, shape%s%n", details.getModelId(), details.getScore(), points);
		}
	}
}
