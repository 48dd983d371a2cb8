package se.dradedex.milenix;

import java.io.File;

import se.dradedex.io.LinkFile;

/**
 * Album object factory that gives files whose names aren't web safe a web safe name, by linking
 * them to their real files under that name.
 */
public class WebSafeAlbumObjectFactory extends AlbumObjectFactory {

    private final FileNamer namer = new StandardFileNamer();

    public WebSafeAlbumObjectFactory(AlbumBean engine) {
        super(engine);
    }

    @Override
    public AlbumObject createInstance(File file, FileNamerContext context) {
        AlbumObjectImpl ao = (AlbumObjectImpl) super.createInstance(file, context);
        if (ao.isFolder()) {
            context.addName(ao.getName());
        } else {
            String name = context.addName(namer.createName(ao, context));
            if (!name.equals(file.getName())) {
                File target = file instanceof LinkFile ? ((LinkFile) file).getTarget() : file;
                ao.file = new LinkFile(context.getFolder().getFile(), name, target);
            }
        }
        return ao;
    }
}
