/*
 * Wraps a list of centrals, each with its cameras, as the object Gson writes to and reads from
 * backup JSON. The list constructor turns each Central into a BackupCentral. getEntities and
 * iterator() turn every stored entry back into a pair of Central and camera list. hasNext and next
 * serve Importer's check of the first entry.
 */
package pl.bralelix.versacontrol.backup;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.bralelix.versacontrol.backup.model.BackupCentral;
import pl.bralelix.versacontrol.dao.Camera;
import pl.bralelix.versacontrol.dao.Central;

public class BackupModel implements Iterator<Pair<Central, List<Camera>>>, Iterable<Pair<Central, List<Camera>>> {
    /**
     * This is the only field, so it makes up the whole JSON that Gson writes.
     */
    private List<BackupCentral> centrals = new ArrayList<>();

    public BackupModel() {
    }

    public BackupModel(List<Central> source) {
        for (Central cen : source) {
            centrals.add(new BackupCentral(cen));
        }
    }

    public List<Pair<Central, List<Camera>>> getEntities() {
        List<Pair<Central, List<Camera>>> result = new ArrayList<>();
        for (BackupCentral bcen : centrals) {
            result.add(Pair.create(bcen.toEntity(), bcen.getCameraEntities()));
        }
        return result;
    }

    /**
     * hasNext and next look at the first central only (Importer checks it); iterate through
     * iterator().
     */
    @Override
    public boolean hasNext() {
        return centrals.iterator().hasNext();
    }

    @Override
    public Pair<Central, List<Camera>> next() {
        // A fresh iterator is made on each call, so this always returns the first entry and throws
        // NoSuchElementException when the list is empty.
        BackupCentral next = centrals.iterator().next();
        return Pair.create(next.toEntity(), next.getCameraEntities());
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Pair<Central, List<Camera>>> iterator() {
        // Builds a new list on each call, so every loop starts at the first entry and gets new
        // entity objects.
        return getEntities().iterator();
    }
}
