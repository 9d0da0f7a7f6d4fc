// Stand-in for the Paper API: the data of a rail, its shape.
package org.bukkit.block.data;

public class Rail extends BlockData {
    public enum Shape {
        NORTH_SOUTH, EAST_WEST, ASCENDING_EAST, ASCENDING_WEST, ASCENDING_NORTH, ASCENDING_SOUTH,
        SOUTH_EAST, SOUTH_WEST, NORTH_WEST, NORTH_EAST
    }

    private Shape shape = Shape.NORTH_SOUTH;

    public Shape getShape() {
        return shape;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }
}
